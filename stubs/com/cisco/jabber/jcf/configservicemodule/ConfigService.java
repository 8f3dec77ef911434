// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.configservicemodule;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Config values by key, kept in memory. Values come from the client (setConfig), from an MDM document,
 * from a provisioning URL and from the server when signing in. One instance, from
 * SFHelper.getConfigService().
 */
public class ConfigService {
    private final Map<String, ConfigValue> values = new LinkedHashMap<>();

    public ConfigService() {
    }

    /**
     * Never null: a key that was never set gives a value object with "" that can already be watched.
     */
    public synchronized ConfigValue getConfig(String key) {
        String name = key == null ? "" : key;
        ConfigValue value = values.get(name);
        if (value == null) {
            value = new ConfigValue(name);
            values.put(name, value);
        }
        return value;
    }

    public void setConfig(String key, String value) {
        getConfig(key).update(value, true);
    }

    /**
     * Takes an XML document whose root element holds one element per key with the value as its text,
     * and stores each of them.
     */
    public void setMdmConfig(String mdmConfig) {
        if (mdmConfig == null || mdmConfig.trim().isEmpty()) {
            return;
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(mdmConfig.getBytes(StandardCharsets.UTF_8)));
            NodeList children = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    parsed.put(child.getNodeName(), child.getTextContent());
                }
            }
        } catch (Exception e) {
            return;
        }
        for (Map.Entry<String, String> entry : parsed.entrySet()) {
            setConfig(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Stores each name=value parameter of the URL's query. False when the URL does not parse or
     * carries no parameter.
     */
    public boolean setUrlProvisioningData(String url) {
        String query;
        try {
            query = new URI(url == null ? "" : url.trim()).getRawQuery();
        } catch (URISyntaxException e) {
            return false;
        }
        if (query == null || query.isEmpty()) {
            return false;
        }
        Map<String, String> parsed = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            try {
                parsed.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                return false;
            }
        }
        if (parsed.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> entry : parsed.entrySet()) {
            setConfig(entry.getKey(), entry.getValue());
        }
        return true;
    }

    /**
     * Every set value as "key = value" lines, sorted by key, for a problem report.
     */
    public String getAllConfigForPRT() {
        Map<String, String> sorted = new TreeMap<>();
        synchronized (this) {
            for (ConfigValue value : values.values()) {
                if (!value.getValue().isEmpty()) {
                    sorted.put(value.getKey(), value.getValue());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Empties every value (a data reset); observers of values that had one are told.
     */
    public void clear() {
        ConfigValue[] all;
        synchronized (this) {
            all = values.values().toArray(new ConfigValue[0]);
        }
        for (ConfigValue value : all) {
            value.update("", false);
        }
    }
}
