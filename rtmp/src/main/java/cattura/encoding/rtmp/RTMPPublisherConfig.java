package cattura.encoding.rtmp;

import cattura.streaming.rtmpdump.RTMPDumpWrapper;
import cattura.utils.data_structures.Tuple;
import cattura.utils.validators.Validate;

import java.io.Serializable;

public final class RTMPPublisherConfig implements Serializable {


    /**
     * The protocol separator that represents ://
     */
    private static final String PROTOCOL_SEPARATOR = "://";


    /**
     * Not set by the constructor, so it starts false and changes only through isValid(boolean).
     */
    private boolean _isValid;    // whether or not the current settings are valid
    private final boolean _hasValidFields;  // whether or not the protocol and host are valid

    // the current active values
    private final String _protocol, _host, _streamNameOrKey, _appName, _userName, _pw, _builtURL, _failedToConnectPrefix;
    private final int _port;


    /**
     * @param protocol  The protocol
     * @param host      The host string
     * @param port      The port to send to
     * @param pw        The password if the app needs authentication
     * @param userName  The username if the app needs authentication
     * @param appName   The app name
     * @param streamNameOrKey Stream name or key to identify the stream/broadcast
     */
    public RTMPPublisherConfig(final String protocol,
                               final String host,
                               final int port,
                               final String streamNameOrKey,
                               final String appName,
                               final String userName, final String pw) {
        this._protocol = protocol;
        this._host = stripProtocolAndEndingSlash(host);
        this._port = port;
        this._streamNameOrKey = stripForwardSlash(streamNameOrKey);
        this._appName = stripForwardSlash(appName);
        this._userName = userName;
        this._pw = pw;
        this._builtURL = RTMPDumpWrapper.buildURL(protocol, this._host, port, this._appName, this._streamNameOrKey);
        this._failedToConnectPrefix = "Failed to connect to " + this._builtURL + " because: ";
        // This checks the raw protocol and host, before any stripping.
        this._hasValidFields = Validate.isValid(new String[]{protocol, host});
    }


    public RTMPPublisherConfig updateStreamnameOrKey(final String streamNameOrKey) {
        // Returns a new instance whose isValid flag starts false again, built from the already
        // stripped host, app name and key.
        return new RTMPPublisherConfig(this.protocol(),
                this.host(),
                this.port(),
                streamNameOrKey,
                this.appName(),
                this.userName(),
                this.pw());
    }


    /**
     * Same as updateStreamnameOrKey: a new instance with isValid reset to false.
     */
    public RTMPPublisherConfig updateAppname(final String appName) {
        return new RTMPPublisherConfig(this.protocol(),
                this.host(),
                this.port(),
                this.streamNameOrKey(),
                appName,
                this.userName(),
                this.pw());
    }


    public boolean hasValidFields() {
        return this._hasValidFields;
    }


    public boolean isValid() {
        return this._isValid;
    }


    /**
     * Sets the flag and returns it, so a caller can record and test a result in one call.
     */
    public boolean isValid(final boolean isValid) {
        this._isValid = isValid;
        return this._isValid;
    }


    public String protocol() {
        return this._protocol;
    }


    public String host() {
        return this._host;
    }


    public int port() {
        return this._port;
    }


    public String streamNameOrKey() {
        return this._streamNameOrKey;
    }


    public String appName() {
        return this._appName;
    }


    public String userName() {
        return this._userName;
    }


    public String pw() {
        return this._pw;
    }


    public String builtURL() {
        return this._builtURL;
    }


    public String failedToConnectPrefix() {
        return this._failedToConnectPrefix;
    }


    /**
     * The host must not be null, or the contains check below throws.
     */
    private static String stripProtocolAndEndingSlash(String host) {

        // see if there is some protocol like :// in the host and keep stripping until the last protocol
        while (host.contains(RTMPPublisherConfig.PROTOCOL_SEPARATOR)) {
            host = host.substring(host.indexOf(RTMPPublisherConfig.PROTOCOL_SEPARATOR) + RTMPPublisherConfig.PROTOCOL_SEPARATOR.length());
        }

        // Removes a single trailing slash only: "a.com//" becomes "a.com/", and "/" becomes "".
        if (host.endsWith("/") || host.endsWith("\\")) {
            // We expect something like string/ or string\
            return host.length() == 1 ? "" : host.substring(0, host.length() - 1);
        } else {
            return host;
        }
    }


    private static Tuple.TwoTuple<String, String> splitOnProtocol(final String url, final String def) {
        try {
            final String[] splitProtocol = url.split(RTMPPublisherConfig.PROTOCOL_SEPARATOR);
            return Tuple.TwoTuple.make(splitProtocol[splitProtocol.length - 2], splitProtocol[splitProtocol.length - 1]);
        } catch (final Exception ex) {
            return Tuple.TwoTuple.make(Validate.assureValid(def, "rtmp"), url);
        }
    }


    private static String stripForwardSlash(String string) {

        // Drops every leading / or \, so "//live" becomes "live". An empty string is returned as
        // is, and null throws.
        while (string.startsWith("/") || string.startsWith("\\")) {
            string = string.substring(1);
        }
        return string;
    }
}
