/*
 * Reads the outbound tunnel settings from HostConfig under keys such as host_tunnel_server_host.
 * The server host acts as a switch: when it is empty, the host becomes null and no other key is
 * read, so the numbers stay zero and the strings and delay array stay null. With a host set, the
 * port, options, client info, retry delays, session limit and both timeouts are required and
 * range-checked. The first failure aborts with an SdkException naming its key. Times are given in
 * seconds and stored in milliseconds.
 */
package com.wellelix.android.athena.host;

import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.SdkException;

/**
 * Captures configuration options for outbound events.
 */
public class TunnelSettings {

    // PRIVATE MEMBERS

    final HostConfig host;

    private String serverHost = null;
    private int serverPort = 0;
    private int serverOptions = 0;
    private String clientInfo = null;
    /**
     * Holds one delay in milliseconds for each item of the retry_delay list.
     */
    private int[] retryDelays = null;
    private int maxSessions = 0;
    private int idleTimeout = 0;
    private int activeTimeout = 0;
    private String clientCert = null;
    private String trustedCerts = null;

    // CONSTRUCTOR - create a new instance

    /**
     * Loads the configuration from a set of parameters.
     */
    TunnelSettings(HostConfig host, String base) {
        String arr[], key;
        this.host = host;

        // Server Host
        key = base + "_server_host";
        serverHost = host.getString(key);
        // An empty host is turned into null, so callers test getServerHost against null rather
        // than checking for an empty string.
        if (serverHost.length() == 0)
            serverHost = null;

        if (serverHost != null) {

            // Server Port
            try {
                // key is set inside each try so the catch reports the key being parsed.
                // Out-of-range values are thrown as NumberFormatException to reach the same
                // message.
                key = base + "_server_port";
                serverPort = AppInfo.parseInt(host.getString(key));
                if (serverPort < 1 || serverPort > 65535)
                    throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                throw new SdkException("Invalid Value: " + key);
            }

            // Server Options
            try {
                key = base + "_server_options";
                serverOptions = AppInfo.parseInt(host.getString(key));
                // Only negative options are rejected, and there is no upper bound.
                if (serverOptions < 0)
                    throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                throw new SdkException("Invalid Value: " + key);
            }

            // Client Info
            key = base + "_client_info";
            clientInfo = host.getString(key);
            // An empty client info string aborts construction, whether the key is absent or a
            // token expanded to nothing.
            if (clientInfo.length() == 0)
                throw new SdkException("Missing Value: " + key);

            // Retry Delay
            try {
                key = base + "_retry_delay";
                arr = AppInfo.splitList(host.getString(key));
                // An empty list is rejected through the same invalid-value path as a bad number.
                if (arr.length == 0)
                    throw new NumberFormatException();
                retryDelays = new int[arr.length];
                for (int i = 0; i < arr.length; i++) {
                    retryDelays[i] = AppInfo.parseInt(arr[i]);
                    if (retryDelays[i] < 1
                            || retryDelays[i] > 3600)
                        throw new NumberFormatException();
                    // Each delay is converted in place after its range check, so a list of 5 and
                    // 60 becomes {5000, 60000}. One bad item rejects the whole list.
                    retryDelays[i] *= 1000;
                }
            } catch (NumberFormatException ex) {
                throw new SdkException("Invalid Value: " + key);
            }

            // Maximum Sessions
            try {
                key = base + "_max_sessions";
                maxSessions = AppInfo.parseInt(host.getString(key));
                // Sessions are limited to 1 through 8, a tighter range than the 32 allowed for the
                // listener.
                if (maxSessions < 1 || maxSessions > 8)
                    throw new NumberFormatException();
            } catch (NumberFormatException ex) {
                throw new SdkException("Invalid Value: " + key);
            }

            // Idle Timeout
            try {
                key = base + "_idle_timeout";
                idleTimeout = AppInfo.parseInt(host.getString(key));
                if (idleTimeout < 1 || idleTimeout > 3600)
                    throw new NumberFormatException();
                idleTimeout *= 1000;
            } catch (NumberFormatException ex) {
                throw new SdkException("Invalid Value: " + key);
            }

            // Active Timeout
            try {
                key = base + "_active_timeout";
                activeTimeout = AppInfo.parseInt(host.getString(key));
                // Unlike the idle timeout, zero is allowed here, and 3600 seconds becomes 3600000
                // milliseconds.
                if (activeTimeout < 0 || activeTimeout > 3600)
                    throw new NumberFormatException();
                activeTimeout *= 1000;
            } catch (NumberFormatException ex) {
                throw new SdkException("Invalid Value: " + key);
            }

            // Client Certificate
            key = base + "_client_cert";
            // Both certificate strings are optional and are empty, not null, when their keys are
            // absent.
            clientCert = host.getString(key);

            // Trusted Certificates
            key = base + "_trusted_certs";
            trustedCerts = host.getString(key);

        }
    }

    // PUBLIC METHODS

    /**
     * Returns the server host name.
     */
    public String getServerHost() {
        return serverHost;
    }

    /**
     * Returns the server port.
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * Returns the server options.
     */
    public int getServerOptions() {
        return serverOptions;
    }

    /**
     * Returns the client information string.
     */
    public String getClientInfo() {
        return clientInfo;
    }

    /**
     * Returns the retry delays in milliseconds.
     */
    public int[] getRetryDelays() {
        // Returns a copy, so a caller that changes the array does not change the delays held here.
        return retryDelays.clone();
    }

    /**
     * Maximum Sessions
     */
    public int getMaxSessions() {
        return maxSessions;
    }

    /**
     * Returns the idle timeout in milliseconds.
     */
    public int getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Returns the active timeout in milliseconds.
     */
    public int getActiveTimeout() {
        return activeTimeout;
    }

    /**
     * Returns the client certificate.
     */
    public String getClientCert() {
        return clientCert;
    }

    /**
     * Returns the trusted root certificates.
     */
    public String getTrustedCerts() {
        return trustedCerts;
    }

}
