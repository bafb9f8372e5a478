/*
 * Connects to a remote service over a binary RPC socket and wraps its extDeviceAPI calls as typed
 * Java methods. The constructor opens the socket and begins a session. registerDevice then stores
 * the device id and builds an encryption key from the session and device ids. Later calls send the
 * session id first and usually the device id next. Every remote call goes through execute, which
 * runs the RPC on a worker thread bounded by the client timeout and turns RPC faults and IO errors
 * into ConnectionException. Nested value classes turn server hashtables and positional vectors
 * into objects, and turn copy, scan and fax page counts back into vectors. Methods that send
 * credentials, card or ID numbers encrypt them with the key set by registerDevice.
 */
package biz.brarorex.extdevice.client;

import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.encrypt.ExtDeviceEncryptionV1;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class ServerConnection {
    /**
     * Each constant's toString is sent as the first element of a job vector, so renaming a
     * constant changes the value the server receives.
     */
    public static enum JobType { COPY, SCAN, FAX };
    
    
    private static final Logger logger = Logger.getLogger(ServerConnection.class);

    /**
     * Shared by all instances and bumped on each withTimeout call, only to give each worker thread
     * a numbered name.
     */
    private static int _serverCallCounter = 0;

    // ========================================================================

    private RPCSocketClient _client;
    /**
     * Set by beginSession in the constructor and sent as the first argument of each later remote
     * call.
     */
    private String _sessionId;
    /**
     * Stays null until registerDevice gets a non-blank id back. writeApplicationLog sends "" in
     * that case; the other calls pass the field as it is.
     */
    private String _deviceId;

    private static final boolean ENCRYPTION_ENABLED = true;
    /**
     * Set together with _deviceId in registerDevice. Until then it is null, and the encrypting
     * methods pass that null to ExtDeviceEncryptionV1.encrypt.
     */
    private byte _encryptionKey[] = null;

    // ------------------------------------------------------------------------

    abstract class TimeoutRunnable {
        /**
         * Runs on the worker thread created by withTimeout. Its return value or thrown exception
         * is handed back to the calling thread.
         */
        abstract Object run() throws IOException, RPCFault;
    } 
    
    /**
     * Runs r on a fresh thread and waits at most timeoutMsec for it. If the thread is still alive
     * after the wait, an IOException reports a timeout. Otherwise an exception the worker caught
     * is rethrown with its original type when it is an IOException, RPCFault or RuntimeException,
     * and the stored result is returned otherwise. A timeout of 0 makes Thread.join wait with no
     * limit.
     */
    private static Object withTimeout(final TimeoutRunnable r, int timeoutMsec) throws IOException, RPCFault, InterruptedException {
        
        // Holder objects are needed because the anonymous Runnable can only capture final locals,
        // yet it must pass a result or an exception back.
        final Reference exceptionRef = new Reference();
        final Reference resultRef = new Reference();
        
        final Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        resultRef.value = r.run();
                    } catch (Exception ex) {
                        exceptionRef.value = ex;
                    }
                }
            }, "PaperCut: server call " + _serverCallCounter++);
        // The thread must be started before join, or join would return at once on an unstarted
        // thread.
        t.start();

        // When join returns because the thread ended, the worker's writes to the holders are
        // visible here under the Java memory model's join rule.
        t.join(timeoutMsec);

        // On timeout the worker is not stopped; it keeps running and whatever it later stores is
        // dropped.
        if (t.isAlive()) {
            // Timeout. The worker thread is still alive.
            throw new IOException("network timeout after " + timeoutMsec + " msec");
        }

        // The exception is checked before the result, so a failed call is never reported as a null
        // result.
        if (exceptionRef.value != null) {
            if (exceptionRef.value instanceof IOException) {
                throw (IOException)exceptionRef.value;
            } else if (exceptionRef.value instanceof RPCFault) {
                throw (RPCFault)exceptionRef.value;
            } else if (exceptionRef.value instanceof RuntimeException) {
                throw (RuntimeException)exceptionRef.value;
            } 
        }
        return resultRef.value;
    }

    /**
     * Establishes the connection and begins a session with the server.
     * 
     * @throws ConnectionException
     */
    public ServerConnection(String host, int port) throws ConnectionException, InterruptedException {    
        // 15000 ms (15 seconds) bounds both opening the socket and every later remote call made
        // through execute.
        this(host, port, 15000);
    }

    /**
     * Works in two phases. First the socket is created under the timeout and the same limit is
     * stored on the client. Then a session is begun with beginSession. IO failures, timeouts
     * included, become ConnectionException with the network-error flag set; RPC faults become one
     * without it.
     */
    public ServerConnection(final String host, final int port, int timeoutMillis) throws ConnectionException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("Attempting to connect to server: " + host + ":" + port);
        }

        try {
            // Even creating the socket runs through withTimeout, so a host that never answers
            // cannot block the constructor past timeoutMillis.
            this._client = (RPCSocketClient)withTimeout(new TimeoutRunnable() {
                        Object run() throws IOException, RPCFault {
                            return new RPCSocketClient(host, port);
                        }
                    }, timeoutMillis);
            // execute reads this value back through getTimeoutMillis for every call, so this line
            // sets the per-call time limit.
            _client.setTimeoutMillis(timeoutMillis);
            
        } catch (RPCFault e) {
            // An RPC fault means the server answered, so the network-error flag is left false.
            throw new ConnectionException(e.getMessage(), e);
        } catch (IOException e) {
            // Uses the three-argument constructor so that isNetworkError reports true for socket
            // and timeout failures.
            throw new ConnectionException("Error communicating with server: " + e.getMessage(), true, e);
        }

        try {
            // Begin a session with the server.
            Vector<Object> args = new Vector<Object>(3);
            args.add("papercut"); // Protocol flag
            args.add("25506902678803523432fd838bed4b0d"); // Protocol version
            args.add(new Integer(1)); // Info flags: 1 == simple
            // The last argument masks the arguments in the debug log. A reply that is not a String
            // fails the cast with a ClassCastException, which the RuntimeException branch below
            // catches.
            this._sessionId = (String)execute("extDeviceAPI.beginSession", args, true);
        } catch (ConnectionException ex) {
            // Each failure path closes the socket before rethrowing. The constructor does not
            // return, so the caller never gets an object on which to call close.
            this._client.close();
            throw ex;
        } catch (RuntimeException ex) {
            // Only unexpected runtime errors, such as a wrong reply type, are logged here;
            // connection errors are left to the caller.
            logger.error(ex.getMessage(), ex);
            this._client.close();
            throw ex;
        } catch (InterruptedException ex) {
            this._client.close();
            throw ex;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Connected with session: " + this._sessionId);
        }
    }

    // ========================================================================

    /**
     * Attempts to register the device on the server. If successful the server
     * will return extended device information.
     * 
     * @param uniqueName
     *            unique identifier for this device.
     * @param deviceType
     *            a string indicated the device type.
     * @return the registration result returned by the server.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> registerDevice(String uniqueName, String deviceType) throws ConnectionException, InterruptedException {
        // Send the session ID and device identity to register the device
        Vector<Object> args = new Vector<Object>(4);
        // The reply is cast to a Hashtable without a check, so a reply of any other type fails
        // with a ClassCastException.
        args.add(this._sessionId);
        args.add(uniqueName);
        args.add(deviceType);
        // The credentials argument is always sent as an empty string.
        args.add(""); // Credentials
        Hashtable<String, Object> r = (Hashtable<String, Object>)execute("extDeviceAPI.registerDevice", args, false);

        // Save the device ID
        String deviceId = (String)r.get("deviceId");
        // A blank or missing deviceId leaves both _deviceId and _encryptionKey as they were, which
        // is null after a first failed registration. The reply is still returned so the caller can
        // inspect it.
        if (StringUtils.isNotBlank(deviceId)) {
            this._deviceId = deviceId;
            
            // Generate encryption key
            logger.debug("Generating encryption key");
            // The key depends on both the session id and the device id, so it belongs to this
            // session only.
            this._encryptionKey = ExtDeviceEncryptionV1.generateKey(_sessionId, _deviceId);
        }

        return r;
    }

    /**
     * Get global configuration settings
     * 
     * @throws ConnectionException
     */
    public Hashtable<String, Object> getAllGlobalConfig() throws ConnectionException, InterruptedException {
        // Unlike the device-specific calls, this one sends only the session id.
        Vector<Object> args = new Vector<Object>(1);
        args.add(this._sessionId);
        // The server replies with a list of [name, value] rows, which nameValueVectorToHash folds
        // into a lookup table.
        Vector<Vector<Object>> c = (Vector<Vector<Object>>)execute("extDeviceAPI.getAllGlobalConfig", args, false);
        Hashtable<String, Object> r = nameValueVectorToHash(c);
        if (logger.isDebugEnabled()) {
            logger.debug("Global config: " + r);
        }
        return r;
    }

    /**
     * Get configuration settings specific to this device.
     * 
     * @throws ConnectionException
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> getAllDeviceConfig() throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(2);
        args.add(this._sessionId);
        args.add(this._deviceId);
        // The reply has the same [name, value] row shape as the global config, keyed here by this
        // device's id.
        Vector<Vector<Object>> c = (Vector<Vector<Object>>)execute("extDeviceAPI.getAllDeviceConfig", args, false);
        Hashtable<String, Object> r = nameValueVectorToHash(c);
        if (logger.isDebugEnabled()) {
            logger.debug("Device config: " + r);
        }
        return r;
    }

    public Hashtable<String, String> getAllDeviceMessages() throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(2);
        args.add(this._sessionId);
        args.add(this._deviceId);
        Vector<Vector<Object>> c = (Vector<Vector<Object>>)execute("extDeviceAPI.getAllDeviceMessages", args, false);
        // The generic parameter of nameValueVectorToHash is inferred as String here. The values
        // are not checked at run time, so a non-String value only fails when a caller reads it as
        // a String.
        Hashtable<String, String> r = nameValueVectorToHash(c);
        if (logger.isDebugEnabled()) {
            logger.debug("Messages: " + r);
        }
        return r;
    }

    public void setDeviceConfigs(Hashtable<String, Object> configs) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(3);
        args.add(this._sessionId);
        args.add(this._deviceId);

        // Builds the same [name, value] row shape that getAllDeviceConfig parses, so the two calls
        // mirror each other.
        Vector<Vector<String>> v = new Vector<Vector<String>>(configs.size());
        for (Map.Entry<String, Object> entry : configs.entrySet()) {
            Vector<String> ve = new Vector<String>(2);
            ve.add(entry.getKey());
            // Every value must be a String. Any other type throws ClassCastException while the
            // rows are built, before any remote call is made.
            ve.add((String)entry.getValue());
            v.add(ve);
        }
        args.add(v);
        execute("extDeviceAPI.setDeviceConfigs", args, false);
    }

    public void setDeviceMessages(Hashtable<String, String> messages) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(3);
        args.add(this._sessionId);
        args.add(this._deviceId);
        // Same [name, value] row layout as setDeviceConfigs, but no cast is needed because the map
        // values are already Strings.
        Vector<Vector<String>> v = new Vector<Vector<String>>(messages.size());
        for (Map.Entry<String, String> entry : messages.entrySet()) {
            Vector<String> ve = new Vector<String>(2);
            ve.add(entry.getKey());
            ve.add(entry.getValue());
            v.add(ve);
        }
        args.add(v);
        execute("extDeviceAPI.setDeviceMessages", args, false);
    }

    // ========================================================================

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUserWithPassword(String userName, String password) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        
        // The parameters are overwritten with their encrypted forms, so only ciphertext goes into
        // args. The final true also keeps that ciphertext out of the debug log.
        userName = ExtDeviceEncryptionV1.encrypt(_encryptionKey, userName);
        password = ExtDeviceEncryptionV1.encrypt(_encryptionKey, password);

        args.add(userName);
        args.add(password);
        args.add(new Integer(1)); // Info flags: 1 == simple

        return (Hashtable<String, Object>)execute("extDeviceAPI.authenticateUserWithPassword", args, true);
    }
    
    public String associateCardNoWithUserWithPassword(String userName, String password, String cardNo) throws ConnectionException,
    InterruptedException {
        Vector<Object> args = new Vector<Object>(5);
        args.add(this._sessionId);
        args.add(this._deviceId);
        
        userName = ExtDeviceEncryptionV1.encrypt(_encryptionKey, userName);
        password = ExtDeviceEncryptionV1.encrypt(_encryptionKey, password);
        // All three secret values are encrypted with the same session key before being added, in
        // user, password, card order.
        cardNo = ExtDeviceEncryptionV1.encrypt(_encryptionKey, cardNo);

        args.add(userName);
        args.add(password);
        args.add(cardNo);
        args.add(new Integer(1)); // Info flags: 1 == simple

        // The reply is treated as a plain String, unlike the authenticate calls, which return a
        // Hashtable.
        return (String)execute("extDeviceAPI.associateCardNoWithUserWithPassword", args, true);
    }

    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUserWithID(String idNo, String pin) throws ConnectionException, InterruptedException {
        
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        
        // The Java method name says ID, but the remote method called below is
        // authenticateUserWithIDNo.
        idNo = ExtDeviceEncryptionV1.encrypt(_encryptionKey, idNo);
        pin = ExtDeviceEncryptionV1.encrypt(_encryptionKey, pin);
        
        args.add(idNo);
        args.add(pin);
        args.add(new Integer(1)); // Info flags: 1 == simple

        return (Hashtable<String, Object>)execute("extDeviceAPI.authenticateUserWithIDNo", args, true);
    }
    
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> authenticateUserWithCard(String cardNo, String pin) throws ConnectionException, InterruptedException {
        
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        
        // Card number and PIN are encrypted the same way as in the password login. The remote
        // method called below is authenticateUserWithCardNo.
        cardNo = ExtDeviceEncryptionV1.encrypt(_encryptionKey, cardNo);
        pin = ExtDeviceEncryptionV1.encrypt(_encryptionKey, pin);
        
        args.add(cardNo);
        args.add(pin);
        args.add(new Integer(1)); // Info flags: 1 == simple

        return (Hashtable<String, Object>)execute("extDeviceAPI.authenticateUserWithCardNo", args, true);
    }
        
    public Hashtable<String, Object> resetUserCardPin(String cardNo, String pin) throws ConnectionException, InterruptedException {
        
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        
        // Both values are encrypted and the arguments are masked in the log, as in the login
        // calls, because a new PIN is being sent.
        cardNo = ExtDeviceEncryptionV1.encrypt(_encryptionKey, cardNo);
        pin = ExtDeviceEncryptionV1.encrypt(_encryptionKey, pin);
        
        args.add(cardNo);
        args.add(pin);
        args.add(new Integer(1)); // Info flags: 1 == simple

        return (Hashtable<String, Object>)execute("extDeviceAPI.resetUserCardPin", args, true);
    }
    
    public Hashtable<String, Object> resetUserIDPin(String idNo, String pin) throws ConnectionException, InterruptedException {
           
           Vector<Object> args = new Vector<Object>(4);
           args.add(this._sessionId);
           args.add(this._deviceId);
           
           // Same argument layout as resetUserCardPin, with the ID number in place of the card
           // number.
           idNo = ExtDeviceEncryptionV1.encrypt(_encryptionKey, idNo);
           pin = ExtDeviceEncryptionV1.encrypt(_encryptionKey, pin);
           
           args.add(idNo);
           args.add(pin);
           args.add(new Integer(1)); // Info flags: 1 == simple

           return (Hashtable<String, Object>)execute("extDeviceAPI.resetUserIDPin", args, true);
       }

    @SuppressWarnings("unchecked")
    private Hashtable<String, Object> getUserDetailsHashtable(String userName) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        
        // The user name is sent unencrypted, and the arguments are logged at debug level because
        // doNotLogArgs is false.
        args.add(userName);
        args.add(new Integer(1)); // Info flags: 1 == simple

        return (Hashtable<String, Object>)execute("extDeviceAPI.getUserDetails", args, false);
    }

    // ------------------------------------------------------------------------

    public static class UserDetails {
        /**
         * Plain holder filled only by getUserDetails. The server values in it are not refreshed
         * afterwards.
         */
        public String userName;
        public String fullName;
        public String emailAddress;
        public double balance;
        public boolean canChargePersonal;
        public boolean canChargeSharedWithCode;
        public boolean canChargeSharedFromList;
        public String autoChargeToSharedWithId;
        public boolean hasAdvancedAccountOptions;
        public double costMultiplier;
        public boolean canColorCopy;
        public int heldPrintJobCount;
        
        public UserDetails() {
        }
        
        /**
         * Example: autoChargeToSharedWithId "42" gives false whatever the flags are. With it
         * empty, true is returned if either shared-charge flag is set. getUserDetails trims a
         * missing id to "", so the blank test covers it.
         */
        public boolean hasCopyAccountSelectChoices() {
            if (StringUtils.isNotBlank(this.autoChargeToSharedWithId)) {
                return false;
            }
            if (!this.canChargeSharedFromList && !this.canChargeSharedWithCode) {
                return false;
            }
            return true;
        }
        
        @Override
        public String toString() {
        	
        	// emailAddress is not included in this text.
        	return new ToStringBuilder("UserDetails")
        			.append("username", userName)
        			.append("fullName", fullName)
        			.append("balance", balance)
        			.append("canChargePersonal", canChargePersonal)
        			.append("canChargeSharedWithCode", canChargeSharedWithCode)
        			.append("canChargeSharedFromList", canChargeSharedFromList)
        			.append("autoChargeToSharedWithId", autoChargeToSharedWithId)
        			.append("hasAdvancedAccountOptions", hasAdvancedAccountOptions)
        			.append("costMultiplier", costMultiplier)
        			.append("canColorCopy", canColorCopy)
        			.append("heldPrintJobCount", heldPrintJobCount)
        			.toString();
        }
    }

    /**
     * Read the user details and wrap the result in a UserDetails object.
     * 
     * @throws ConnectionException
     */
    public UserDetails getUserDetails(String userName) throws ConnectionException, InterruptedException {
        // Copies the reply hashtable into a UserDetails. Missing string keys become "" through
        // trimToEmpty. A missing or wrongly typed number or flag throws a NullPointerException or
        // ClassCastException while it is being unboxed.
        Hashtable<String, Object> h = getUserDetailsHashtable(userName);

        UserDetails d = new UserDetails();

        // The user name comes from the argument, not from the server reply.
        d.userName = userName;
        d.fullName = StringUtils.trimToEmpty((String) h.get("fullName"));
        d.emailAddress = StringUtils.trimToEmpty((String) h.get("emailAddress"));
        d.balance = ((Double) h.get("balance")).doubleValue();
        d.canChargePersonal = ((Boolean) h.get("canChargePersonal")).booleanValue();
        d.canChargeSharedFromList = ((Boolean) h.get("canChargeSharedFromList")).booleanValue();
        d.canChargeSharedWithCode = ((Boolean) h.get("canChargeSharedWithCode")).booleanValue();
        d.hasAdvancedAccountOptions = ((Boolean) h.get("hasAdvancedAccountOptions")).booleanValue();
        d.autoChargeToSharedWithId = StringUtils.trimToEmpty((String) h.get("autoChargeToSharedWithId"));
        d.costMultiplier = ((Double) h.get("costMultiplier")).doubleValue();
        d.canColorCopy = ((Boolean) h.get("canColorCopy")).booleanValue();
        // The count must arrive as an Integer; a Long or other number type fails the cast.
        d.heldPrintJobCount = ((Integer) h.get("heldPrintJobCount")).intValue();
        
        if (logger.isDebugEnabled()) {
            logger.debug("User details: " + d);
        }

        return d;
    }

    // ========================================================================
    
    /**
     * Holds the number of copied pages for one PriceLine. Copies with the same
     * PriceLine may be grouped together.
     */
    public static class CopyDetails extends PriceLine implements VectorializableJob {
        /**
         * Instances are immutable: addCount returns a new object instead of changing _pages.
         * JobDetails keys copies by getPriceLine(), not by the CopyDetails itself, because equals
         * and hashCode here also include the page count.
         */
        private static final long serialVersionUID = 1L;
        
        // The number of pages copied.
        private final int _pages;

        /**
         * The price line's paper size is already trimmed and upper-cased, and the super
         * constructor copies it without normalizing again.
         */
        public CopyDetails(PriceLine priceLine, int pages) {
            super(priceLine);
            this._pages = pages;
        }
        
        /**
         * The paper size goes through PriceLine's normalization, so " a4" is stored as "A4".
         */
        public CopyDetails(String paperSize, boolean duplex, boolean grayScale, int pages) {
            super(paperSize, duplex, grayScale);
            this._pages = pages;
        }

        public CopyDetails(CopyDetails src) {
            // Normalizing an already upper-cased, trimmed size again leaves it unchanged, so the
            // copy equals its source.
            this(src._paperSize, src._duplex, src._grayScale, src._pages);
            
        }

        /**
         * A negative argument subtracts pages, which is how subtractCopyDetails works. Example: a
         * copy of 10 pages with addCount(-4) gives a new object with 6 pages. No bound is checked
         * here.
         */
        public CopyDetails addCount(int pages) {
            // property copy + add pages.
            return new CopyDetails(_paperSize, _duplex, _grayScale, this._pages + pages);
        }
        
        /**
         * Drops the page count so that copies of the same kind map to the same key whatever their
         * page count.
         */
        public PriceLine getPriceLine() {
            return new PriceLine(_paperSize, _duplex, _grayScale);
        }
        
        @SuppressWarnings("unchecked")
        public /*non api*/ Vector<Object> toVector() {
            Vector<Object> v = new Vector<Object>(4);
            v.add(StringUtils.trimToEmpty(_paperSize));
            v.add(_duplex ? Boolean.TRUE : Boolean.FALSE);
            v.add(_grayScale ? Boolean.TRUE : Boolean.FALSE);
            v.add(new Integer(_pages));
            return v;
        }

        @SuppressWarnings("unchecked")
        public Vector<Object> toJobVector() {
            Vector<Object> v = new Vector<Object>(5);
            v.add(JobType.COPY.toString());
            v.add(StringUtils.trimToEmpty(_paperSize));
            v.add(_duplex ? Boolean.TRUE : Boolean.FALSE);
            v.add(_grayScale ? Boolean.TRUE : Boolean.FALSE);
            v.add(new Integer(_pages));
            return v;
        }

        public int getPages() {
            return _pages;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CopyDetails)) {
                return false;
            }

            CopyDetails rhs = (CopyDetails) obj;

            return new EqualsBuilder().
                append(_paperSize, rhs._paperSize).
                append(_duplex, rhs._duplex).
                append(_grayScale, rhs._grayScale).
                append(_pages, rhs._pages).
                isEquals();
        }
        
        @Override
        public int hashCode() {
            // HashCodeBuilder needs an odd, non-zero seed and multiplier, and throws
            // IllegalArgumentException otherwise.
            return new HashCodeBuilder(7417, 1697).
                append(_paperSize).
                append(_duplex).
                append(_grayScale).
                append(_pages).
                toHashCode();
        }
        
        @Override
        public String toString() {
            // Uses the project's own ToStringBuilder, which takes a label string; the commons-lang
            // builders imported above are used only for equals and hashCode.
            return new ToStringBuilder("CopyDetails")
                .append("paperSize", _paperSize)
                .append("duplex", _duplex)
                .append("grayScale", _grayScale)
                .append("pages", _pages)
                .toString();
        }
    }

    /**
     * Holds details about scanned pages for one destination. Scans with the
     * same destination may be grouped together.
     */
    public static class ScanJobDetails implements VectorializableJob, Serializable {
        /**
         * Immutable holder of pages for one destination. JobDetails groups these by destination
         * string, so no equals override is needed.
         */
        private static final long serialVersionUID = 1L;

        private final String _destination;
        private final int _pages;

        public ScanJobDetails(String destination, int pages) {
            this._destination = destination;
            this._pages = pages;
        }

        public ScanJobDetails(ScanJobDetails src) {
            this(src._destination, src._pages);
        }

        @SuppressWarnings("unchecked")
        public Vector<Object> toJobVector() {
            Vector<Object> v = new Vector<Object>(3);
            v.add(JobType.SCAN.toString());
            // A null destination is sent as "", but the map key in JobDetails stays the raw
            // destination, null included.
            v.add(StringUtils.trimToEmpty(_destination));
            v.add(new Integer(_pages));
            return v;
        }
        
        /**
         * Returns a new object, as in CopyDetails. Example: 3 pages with addCount(2) gives a new
         * ScanJobDetails with 5 pages.
         */
        public ScanJobDetails addCount(int pages) {
            // property copy + add pages.
            return new ScanJobDetails(_destination, this._pages + pages);
        }
        
        public int getPages() {
            return _pages;
        }

        @Override
        public String toString() {
            return new ToStringBuilder("ScanJobDetails")
                .append("destination", _destination)
                .append("pages", _pages)
                .toString();
        }
    }

    /**
     * Holds details about faxed pages for one destination. Faxes with the
     * same destination may be grouped together.
     */
    public static class FaxJobDetails implements VectorializableJob, Serializable {
        /**
         * Same shape as ScanJobDetails but tagged FAX, with a public getter for the destination.
         */
        private static final long serialVersionUID = 1L;

        private final String _destination;
        private final int _pages;

        public FaxJobDetails(String destination, int pages) {
            this._destination = destination;
            this._pages = pages;
        }

        public FaxJobDetails(FaxJobDetails src) {
            this(src._destination, src._pages);
        }

        @SuppressWarnings("unchecked")
        public Vector<Object> toJobVector() {
            Vector<Object> v = new Vector<Object>(3);
            // The FAX tag tells the server to read the row as a three-element fax entry instead of
            // a copy or scan row.
            v.add(JobType.FAX.toString());
            v.add(StringUtils.trimToEmpty(_destination));
            v.add(new Integer(_pages));
            return v;
        }
        
        /**
         * Example: a fax of 4 pages with addCount(1) gives a new FaxJobDetails with 5 pages; the
         * original is unchanged.
         */
        public FaxJobDetails addCount(int pages) {
            // property copy + add pages.
            return new FaxJobDetails(_destination, this._pages + pages);
        }
        
        public int getPages() {
            return _pages;
        }
        
        public String getDestination() {
            return _destination;
        }

        @Override
        public String toString() {
            return new ToStringBuilder("FaxJobDetails")
                .append("destination", _destination)
                .append("pages", _pages)
                .toString();
        }
    }

    /**
     * Collects pages for one transaction in three maps: copies by price line, scans and faxes by
     * destination. Adding to an existing key replaces the entry with a summed copy. Every method
     * except toVector is synchronized on the instance.
     */
    public static class JobDetails {

        private final Map<PriceLine, CopyDetails> _copyDetails = 
            new HashMap<PriceLine, CopyDetails>();
        private final Map<String, ScanJobDetails> _scanDetails =
            new HashMap<String, ScanJobDetails>();
        private final Map<String, FaxJobDetails> _faxDetails =
            new HashMap<String, FaxJobDetails>();

        public JobDetails() {}
        
        /**
         * The values are immutable and are shared with src. Later appends replace map entries and
         * never change the shared objects, so the two instances do not affect each other.
         */
        public JobDetails(JobDetails src) {
            this._copyDetails.putAll(src._copyDetails);
            this._scanDetails.putAll(src._scanDetails);
            this._faxDetails.putAll(src._faxDetails);
        }
        
        /**
         * Example: appending (" a4", duplex, gray, 3) and then ("A4", duplex, gray, 2) gives one
         * entry with 5 pages, because both normalize to the same PriceLine key.
         */
        public synchronized void appendCopyDetails(CopyDetails details) {
            PriceLine key = details.getPriceLine();
            CopyDetails val = this._copyDetails.get(key); 
            if (val == null) {
                // A copy is stored rather than the caller's object, so the map keeps only
                // CopyDetails it created itself.
                this._copyDetails.put(key, new CopyDetails(details));
            } else {
                this._copyDetails.put(key, val.addCount(details._pages));
            }
        }
        
        /** 
         * Subtract the pages of the given copies from the entry with the same
         * PriceLine. The entry is removed when no pages remain.
         * 
         * Example: JobDetails contains a single CopyDetails (duplex, monochrome
         * 10 pages) then subtracting a CopyDetails (duplex, monochrome, 5 pages)
         * leaves a single CopyDetails (duplex, monochrome, 5 pages).  
         */
        public synchronized void subtractCopyDetails(CopyDetails details) {
            // Does nothing when no entry exists for the price line. Subtracting 12 pages from an
            // entry of 10 gives -2, which is not above 0, so the entry is removed rather than
            // stored as negative.
            PriceLine key = details.getPriceLine();
            CopyDetails val = this._copyDetails.get(key); 
            if (val != null) {
                CopyDetails newVal = val.addCount(-details._pages);
                if (newVal._pages > 0) {
                    this._copyDetails.put(key, newVal);
                } else {
                    this._copyDetails.remove(key);
                }
            }
        }
        
        public synchronized Collection<CopyDetails> getCopies() {
            // Returns the HashMap's live values view, so later appends or clear show up in it. The
            // lock covers only this call, not iteration over the result.
            return this._copyDetails.values();
        }

        public synchronized Collection<ScanJobDetails> getScans() {
            return this._scanDetails.values();
        }

        public synchronized Collection<FaxJobDetails> getFaxes() {
            return this._faxDetails.values();
        }

        public synchronized void appendScanDetails(ScanJobDetails details) {
            // Scans are grouped by exact destination string; no trimming or case folding is done,
            // unlike paper sizes.
            String key = details._destination;
            ScanJobDetails val = this._scanDetails.get(key); 
            if (val == null) {
                this._scanDetails.put(key, new ScanJobDetails(details));
            } else {
                this._scanDetails.put(key, val.addCount(details._pages));
            }
        }

        /**
         * Same merge-by-destination logic as appendScanDetails, applied to the fax map.
         */
        public synchronized void appendFaxDetails(FaxJobDetails details) {
            String key = details._destination;
            FaxJobDetails val = this._faxDetails.get(key); 
            if (val == null) {
                this._faxDetails.put(key, new FaxJobDetails(details));
            } else {
                this._faxDetails.put(key, val.addCount(details._pages));
            }
        }

        public synchronized void clear() {
            this._copyDetails.clear();
            this._scanDetails.clear();
            this._faxDetails.clear();
        }

        /**
         * Sums pages across all three maps. Example: copies of 5 and 2 pages, one scan of 3 and
         * one fax of 2 give 12. The getters are also synchronized, which works because Java locks
         * are reentrant.
         */
        public synchronized int getTotalPages() {
            int pages = 0;
            for (CopyDetails copyDetails : getCopies()) {
                pages += copyDetails.getPages();
            }
            for (ScanJobDetails scanDetails : getScans()) {
                pages += scanDetails.getPages();
            }
            for (FaxJobDetails faxJobDetails : getFaxes()) {
                pages += faxJobDetails.getPages();
            }
            return pages;
        }

        @Override
        public String toString() {
            return new ToStringBuilder("JobDetails")
                .append("copies", this._copyDetails.values())
                .append("scans", this._scanDetails)
                .append("faxes", this._faxDetails)
                .toString();
        }

        /**
         * Rows come out as all copies, then all scans, then all faxes. Each row begins with its
         * JobType tag so the server can tell them apart. Within each group the order follows
         * HashMap iteration and is not defined.
         */
        public Vector<Vector<Object>> toVector() {
            Vector<Vector<Object>> vector = new Vector<Vector<Object>>(this._copyDetails.size() + this._scanDetails.size() + this._faxDetails.size());
            for (VectorializableJob d : this._copyDetails.values()) {
                vector.add(d.toJobVector());
            }
            for (VectorializableJob d : this._scanDetails.values()) {
                vector.add(d.toJobVector());
            }
            for (VectorializableJob d : this._faxDetails.values()) {
                vector.add(d.toJobVector());
            }
            return vector;
        }
    }

    /* (non API - helper) */ static interface VectorializableJob {
        /**
         * Contract for one job row: the JobType name first, then that job type's fields in a fixed
         * order.
         */
        public Vector<Object> toJobVector();
    }     

    // ========================================================================

    /**
     * A price category for copies: paper size, duplex and grayscale.
     */
    public static class PriceLine implements Serializable {
        /**
         * Identifies a copy price category. Paper size is normalized in the main constructor, so
         * equal categories give equal map keys.
         */
        private static final long serialVersionUID = 1L;
        
        protected final String _paperSize;
        protected final boolean _duplex;
        protected final boolean _grayScale;

        public PriceLine(String paperSize, boolean duplex, boolean grayScale) {
            // A null paper size becomes "", and " a4 " becomes "A4".
            this._paperSize = StringUtils.upperCase(StringUtils.trimToEmpty(paperSize));
            this._duplex = duplex;
            this._grayScale = grayScale;
        }
        
        /**
         * Copies the fields directly, trusting that the source was already normalized.
         */
        public PriceLine(PriceLine priceLine) {
            this._paperSize = priceLine._paperSize;
            this._duplex = priceLine._duplex;
            this._grayScale = priceLine._grayScale;
        }

        public String getPaperSize() {
            return _paperSize;
        }

        public boolean isDuplex() {
            return _duplex;
        }

        public boolean isGrayScale() {
            return _grayScale;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PriceLine)) {
                return false;
            }

            PriceLine rhs = (PriceLine) obj;

            return new EqualsBuilder().
                append(_paperSize, rhs._paperSize).
                append(_duplex, rhs._duplex).
                append(_grayScale, rhs._grayScale).
                isEquals();
        }

        @Override
        public int hashCode() {
            // Seed and multiplier must be odd and non-zero for HashCodeBuilder. The fields match
            // those used in equals, so equal objects hash alike.
            return new HashCodeBuilder(5623, 5099).
                append(_paperSize).
                append(_duplex).
                append(_grayScale).
                toHashCode();
        }
        
        @SuppressWarnings("unchecked")
        public Vector<Object> toVector() {
            Vector<Object> v = new Vector<Object>(3);
            v.add(StringUtils.trimToEmpty(_paperSize));
            v.add(_duplex ? Boolean.TRUE : Boolean.FALSE);
            v.add(_grayScale ? Boolean.TRUE : Boolean.FALSE);
            return v;
        }
        
        @Override
        public String toString() {
            return new ToStringBuilder("PriceLine")
                .append("paperSize", _paperSize)
                .append("duplex", _duplex)
                .append("grayScale", _grayScale)
                .toString();
        }
    }

    // ------------------------------------------------------------------------
    
    public class ScanCostModel {
        /**
         * An inner, non-static class, so it can only be created with an enclosing
         * ServerConnection; getScanCostModel does this with the current instance.
         */
        final double _costPerPage;
        final int _volumePageLimit;
        final double _volumeCostPerPage;
        
        public ScanCostModel(double costPerPage, int volumePageLimit, double volumeCostPerPage) {
            this._costPerPage = costPerPage;
            this._volumePageLimit = volumePageLimit;
            this._volumeCostPerPage = volumeCostPerPage;
        }
        
        double calculateCost(ScanJobDetails scanJob) {
            return calculateCost(scanJob.getPages());
        }
        
        /**
         * Pages up to the limit cost _costPerPage and pages beyond it cost _volumeCostPerPage.
         * Example with 0.10, limit 10, 0.05: 15 pages cost 10*0.10 + 5*0.05 = 1.25, and 10 pages
         * cost 1.00. A negative limit turns the volume rate off.
         */
        double calculateCost(int totalPages) {
            if (this._volumePageLimit >= 0 && totalPages > this._volumePageLimit) {
                return (this._volumePageLimit * this._costPerPage) + ((totalPages - this._volumePageLimit) * this._volumeCostPerPage);
            } else {
                return totalPages * this._costPerPage;
            }
        }
    }
    
    /**
     * Uses the same tiered pricing, with an overload that takes the page count from a
     * FaxJobDetails.
     */
    public class FaxCostModel extends ScanCostModel {
        public FaxCostModel(double costPerPage, int volumePageLimit, double volumeCostPerPage) {
            super(costPerPage, volumePageLimit, volumeCostPerPage);
        }
        
        double calculateCost(FaxJobDetails faxJob) {
            return calculateCost(faxJob.getPages());
        }
    }

    // ========================================================================

    /**
     * Begin a copier transaction. 
     */
    public CopierTransactionDetails beginCopierTransaction(String userName, String sharedAccountId) throws ConnectionException,
            InterruptedException {
        
        // A null shared account id becomes "", and that same trimmed value is sent to the server
        // and stored in the result.
        sharedAccountId = StringUtils.trimToEmpty(sharedAccountId);

        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        args.add(sharedAccountId);
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> h = (Hashtable<String, Object>)execute("extDeviceAPI.beginCopierTransaction", args, false);
        
        CopierTransactionDetails d = new CopierTransactionDetails();
        d.status = (String) h.get("status");
        d.statusMessage = (String) h.get("statusMessage");
        // The copier reply names this key copierTransactionId, whereas beginDeviceTransaction
        // reads transactionId.
        d.transactionId = (String) h.get("copierTransactionId");
        // Balance and credit are read only when a transaction id came back. On failure they stay
        // 0.0, and the Double values are unboxed, so a success reply without them throws a
        // NullPointerException.
        if (d.isSuccess()) {
            d.balance = (Double) h.get("balance");
            d.availableCredit = (Double) h.get("availableCredit");
        }
        
        // These two fields echo the arguments rather than anything in the server reply.
        d.userName = userName;
        d.sharedAccountId = sharedAccountId;
        
        return d;
    }
    
    /**
     * Begin a device transaction. Returns the transaction id and other
     * relevant info.
     */
    public DeviceTransactionDetails beginDeviceTransaction(String userName, String sharedAccountId) throws ConnectionException,
            InterruptedException {
        
        sharedAccountId = StringUtils.trimToEmpty(sharedAccountId);

        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        args.add(sharedAccountId);
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> h = (Hashtable<String, Object>)execute("extDeviceAPI.beginDeviceTransaction", args, false);
        
        DeviceTransactionDetails d = new DeviceTransactionDetails();
        d.status = (String) h.get("status");
        d.statusMessage = (String) h.get("statusMessage");
        // Same parsing as beginCopierTransaction apart from the reply key for the id.
        d.transactionId = (String) h.get("transactionId");
        if (d.isSuccess()) {
            d.balance = (Double) h.get("balance");
            d.availableCredit = (Double) h.get("availableCredit");
        }
        
        d.userName = userName;
        d.sharedAccountId = sharedAccountId;
        
        return d;
    }

    /**
     * Complete a copier transaction.
     */
    public void completeCopierTransaction(String transactionId, double costOverride, Collection<CopyDetails> copyDetails, String comment, Boolean invoiced) throws ConnectionException,
    InterruptedException {
        Vector<Object> args = new Vector<Object>(7);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(transactionId);
        // The cost override is passed to the server as given; this method does not interpret it.
        args.add(new Double(costOverride));
        
        // Copier details
        @SuppressWarnings("unchecked")
        Vector<Vector<Object>> copyDetailsVector = new Vector<Vector<Object>>(copyDetails.size());
        // Each copy becomes the four-element row from CopyDetails.toVector, without a job type
        // tag.
        for (CopyDetails d : copyDetails) {
            copyDetailsVector.add(d.toVector());
        }
        args.add(copyDetailsVector);
        
        args.add(StringUtils.trimToEmpty(comment));
        // Three states: null sends "", true sends "1", false sends "0".
        args.add(invoiced == null ? "" : (invoiced.booleanValue() ? "1" : "0"));
        
        execute("extDeviceAPI.completeCopierTransactionWithCopyDetails", args, false);
    }
    
    /**
     * Complete a device transaction.
     */
    public void completeDeviceTransaction(String transactionId, double costOverride, JobDetails jobDetails, String comment, Boolean invoiced) throws ConnectionException,
    InterruptedException {
        Vector<Object> args = new Vector<Object>(7);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(transactionId);
        args.add(new Double(costOverride));
        
        // Jobs
        args.add(jobDetails.toVector());
        
        args.add(StringUtils.trimToEmpty(comment));
        args.add(invoiced == null ? "" : (invoiced.booleanValue() ? "1" : "0"));
        
        execute("extDeviceAPI.completeDeviceTransaction", args, false);
    }

    /**
     * Obtain the cost of each line. 
     */
    @SuppressWarnings("unchecked")
    public Map<PriceLine, Double> calculateCopierPageCosts(String userName, Collection<PriceLine> priceLines) throws ConnectionException,
    InterruptedException {
        
        // Sends each price line as a three-element row, then rebuilds PriceLine keys from the
        // reply rows of paper size, duplex, grayscale and cost.
        Vector<Object> args = new Vector<Object>();
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        Vector<Vector<Object>> plv = new Vector<Vector<Object>>(priceLines.size());
        for (PriceLine pl : priceLines) {
            plv.add(pl.toVector());
        }
        args.add(plv);

        Vector<Vector<Object>> r = (Vector<Vector<Object>>) execute("extDeviceAPI.calculateCopierPageCosts", args, false);
        
        Map<PriceLine, Double> result = new HashMap<PriceLine, Double>();
        for (Vector<Object> v : r) {
            // The keys go through PriceLine's normalization, so callers can look up costs with
            // their own PriceLine objects. If two reply rows normalize to the same line, the later
            // cost wins.
            result.put(
                    new PriceLine((String)v.get(0), (Boolean)v.get(1), (Boolean)v.get(2)), 
                    (Double) v.get(3));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Copy prices: " + result);
        }
        return result;
    }

    /**
     * Obtain the scan cost model for the current user and device. 
     */
    public ScanCostModel getScanCostModel(String userName) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>();
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);

        @SuppressWarnings("unchecked")
        Hashtable<String, Object> r = (Hashtable<String, Object>) execute("extDeviceAPI.getScanCostModel", args, false);
        
        // The Double and Integer values are unboxed into the constructor's primitives. A missing
        // key throws a NullPointerException, and an integer-typed cost fails the cast.
        return new ScanCostModel((Double)r.get("costPerPage"), (Integer)r.get("volumePageLimit"), (Double)r.get("volumeCostPerPage"));
    }
    
    /**
     * Obtain the fax cost model for the current user and device. 
     */
    public FaxCostModel getFaxCostModel(String userName) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>();
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);

        @SuppressWarnings("unchecked")
        Hashtable<String, Object> r = (Hashtable<String, Object>) execute("extDeviceAPI.getFaxCostModel", args, false);
        
        // Built the same way as the scan model, from the server's fax cost values.
        return new FaxCostModel((Double)r.get("costPerPage"), (Integer)r.get("volumePageLimit"), (Double)r.get("volumeCostPerPage"));
    }
    
    /**
     * Calculate the copy cost of one PriceLine 
     */
    public double calculateCopierPageCost(String userName, String paperSize, boolean grayScale, boolean duplex) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(6);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        // The paper size is sent raw, not normalized through PriceLine.
        args.add(paperSize);
        // This call sends grayscale before duplex, the opposite order to the rows from
        // PriceLine.toVector and CopyDetails.toVector.
        args.add(grayScale ? Boolean.TRUE : Boolean.FALSE);
        args.add(duplex ? Boolean.TRUE : Boolean.FALSE);

        // The reply is unboxed from Double, so a null reply throws a NullPointerException.
        return (Double)execute("extDeviceAPI.calculateCopierPageCost", args, false);
    }
    
    /**
     * Calculate the copy cost from one group of pricelines
     */
    public double calculateCopierJobCost(String userName, Collection<CopyDetails> copyDetails) throws ConnectionException, InterruptedException {
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        
        // Copier details
        @SuppressWarnings("unchecked")
        Vector<Vector<Object>> copyDetailsVector = new Vector<Vector<Object>>(copyDetails.size());
        // Uses the same four-element rows as completeCopierTransaction, so one collection can be
        // priced and then completed.
        for (CopyDetails d : copyDetails) {
            copyDetailsVector.add(d.toVector());
        }
        args.add(copyDetailsVector);

        return (Double)execute("extDeviceAPI.calculateCopierJobCost", args, false);
    }

    // ========================================================================
    
    /**
     * Contains general transaction details
     */
    public static class DeviceTransactionDetails implements Serializable {
        /**
         * A mutable result holder filled by the begin-transaction methods.
         */
        private static final long serialVersionUID = 1L;
        
        public String status;
        public String statusMessage;
        public String transactionId;
        public double balance;
        public double availableCredit;
        public String userName;
        public String sharedAccountId;

        public DeviceTransactionDetails() {
        }
        
        /**
         * Success depends only on a non-blank transaction id. The status text is not consulted.
         */
        public boolean isSuccess() {
            return StringUtils.isNotBlank(this.transactionId);
        }
        
        @Override
        public String toString() {
            return new ToStringBuilder("CopierTransactionDetails")
                .append("status", status)
                .append("statusMessage", statusMessage)
                .append("transactionId", transactionId)
                .append("balance", balance)
                .append("availableCredit", availableCredit)
                .append("userName", userName)
                .append("sharedAccountId", sharedAccountId)
                .toString();
        }
    }
    
    /**
     * Contains general transaction details
     */
    public static class CopierTransactionDetails extends DeviceTransactionDetails {}

    // ========================================================================

    /**
     * Get the given user's list of accounts
     */
    @SuppressWarnings("unchecked")
    public List<SharedAccount> getUserSharedAccounts(String userName, boolean parentsOnly, int offset, int limit) throws ConnectionException,
            InterruptedException {
        // Account lookups send no device id, only the session and user. Info level 1 sets the row
        // layout that createFromVectorInfoLevel1 parses.
        Vector<Object> args = new Vector<Object>(6);
        args.add(this._sessionId);
        args.add(userName);
        args.add(parentsOnly ? Boolean.TRUE : Boolean.FALSE);
        args.add(new Integer(1)); // 1 => info level 1
        // The offset and limit are passed to the server unchanged for paging; no range check is
        // made here.
        args.add(new Integer(offset));
        args.add(new Integer(limit));

        Vector<Vector<Object>> v = (Vector<Vector<Object>>)execute("extDeviceAPI.getUserSharedAccounts", args, false);

        List<SharedAccount> l = new ArrayList<SharedAccount>(v.size());

        for (Vector<Object> acctVect : v) {
            // Empty rows come back as null from the parser and are skipped rather than added.
            SharedAccount acct = SharedAccount.createFromVectorInfoLevel1(acctVect);
            if (acct != null) {
                l.add(acct);
            }
        }

        return l;
    }
    
    /**
     * Search the given user's accessible list of accounts by name.
     */
    @SuppressWarnings("unchecked")
    public List<SharedAccount> searchUserSharedAccounts(String userName, boolean parentsOnly, String accountNameSearch, boolean startsWith, int offset, int limit) throws ConnectionException,
            InterruptedException {
        // Argument order: session, user, parents-only flag, search text, starts-with flag, info
        // level, offset, limit.
        Vector<Object> args = new Vector<Object>(8);
        args.add(this._sessionId);
        args.add(userName);
        args.add(parentsOnly ? Boolean.TRUE : Boolean.FALSE);
        args.add(accountNameSearch);
        args.add(startsWith ? Boolean.TRUE : Boolean.FALSE);
        args.add(new Integer(1)); // 1 => info level 1 
        args.add(new Integer(offset));
        args.add(new Integer(limit));

        Vector<Vector<Object>> v = (Vector<Vector<Object>>)execute("extDeviceAPI.searchUserSharedAccountsByName", args, false);

        List<SharedAccount> l = new ArrayList<SharedAccount>(v.size());

        for (Vector<Object> acctVect : v) {
            SharedAccount acct = SharedAccount.createFromVectorInfoLevel1(acctVect);
            if (acct != null) {
                l.add(acct);
            }
        }

        return l;
    }
    
    /**
     * Get account by full code
     */
    @SuppressWarnings("unchecked")
    public SharedAccount getSharedAccountByFullCode(String userName, String code) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(5);
        args.add(this._sessionId);
        args.add(userName);
        args.add(StringUtils.trimToEmpty(code));
        args.add(new Integer(1)); // 1 => info level 1
        
        Vector<Object> v = (Vector<Object>)execute("extDeviceAPI.getSharedAccountByFullCode", args, false);
        
        // An empty reply vector gives null, so callers must handle a missing account.
        SharedAccount acc = SharedAccount.createFromVectorInfoLevel1(v);
        
        if (logger.isDebugEnabled() && acc != null) {
            logger.debug("Found account: " + acc);
        }
        return acc;
    }
    
    /**
     * Get account by parent account code/sub-account code
     */
    @SuppressWarnings("unchecked")
    public SharedAccount getSharedAccountByCode(String userName, String parentCode, String subCode) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(5);
        args.add(this._sessionId);
        args.add(userName);
        // Both codes are trimmed and nulls become "" before sending.
        args.add(StringUtils.trimToEmpty(parentCode));
        args.add(StringUtils.trimToEmpty(subCode));
        args.add(new Integer(1)); // 1 => info level 1

        Vector<Object> v = (Vector<Object>)execute("extDeviceAPI.getSharedAccountByCode", args, false);
        SharedAccount acc = SharedAccount.createFromVectorInfoLevel1(v);
        
        if (logger.isDebugEnabled() && acc != null) {
            logger.debug("Found account: " + acc);
        }
        return acc;
    }
    
    /**
     * Get account by account id
     */
    @SuppressWarnings("unchecked")
    public SharedAccount getSharedAccountById(String userName, String sharedAccountId) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(5);
        args.add(this._sessionId);
        args.add(userName);
        args.add(StringUtils.trimToEmpty(sharedAccountId));
        args.add(new Integer(1)); // 1 => info level 1
        
        Vector<Object> v = (Vector<Object>)execute("extDeviceAPI.getSharedAccountById", args, false);
        
        // An empty reply returns null before parsing, which is the same result
        // createFromVectorInfoLevel1 would give.
        if (v.size() == 0) {
            return null;
        }
        
        SharedAccount acc = SharedAccount.createFromVectorInfoLevel1(v);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Found account: " + acc);
        }
        return acc;
    }

    public static class SharedAccount {
        /**
         * A mutable holder built from a positional info-level-1 row.
         */
        public String sharedAccountId;
        public String parentName;
        public String subName;
        public boolean enabled;
        public String parentCode;
        public String subCode;
        public int subAccountCount;
        public String invoiceOption;
        public String commentOption;
        
        public SharedAccount() {
        }

        // v must be in info level 1 format
        public static SharedAccount createFromVectorInfoLevel1(Vector<Object> v) {
            // Null or empty input gives null. Any non-empty row must hold at least nine elements
            // of the expected types, or Vector.get or a cast throws.
            if (v == null || v.size() == 0) {
                return null;
            }
            
            SharedAccount acc = new SharedAccount();
            
            acc.sharedAccountId = (String)v.get(0);
            acc.parentName = (String)v.get(1);
            acc.subName = (String)v.get(2);
            acc.enabled = ((Boolean)v.get(3)).booleanValue();
            acc.parentCode = (String)v.get(4);
            acc.subCode = (String)v.get(5);
            acc.subAccountCount = ((Integer)v.get(6)).intValue();
            acc.invoiceOption = (String)v.get(7);
            acc.commentOption = (String)v.get(8);
            
            return acc;
        }
        
        @Override
        public int hashCode() {
            // Identity rests only on sharedAccountId, which must be non-null. Two objects with the
            // same id but different names are equal.
            return this.sharedAccountId.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SharedAccount) || !this.sharedAccountId.equals(((SharedAccount)obj).sharedAccountId)) {
                return false;
            }
            return true;
        }
        
        /**
         * Example: parent "Sales" with sub "East" gives "Sales/East". With a blank sub name the
         * result is just "Sales".
         */
        public String getFullAccountName() {
            if (StringUtils.isBlank(this.subName)) {
                return this.parentName;
            } 
            return this.parentName + "/" + this.subName;
        }
        
        public String getFullAccountNameWithDisabledIndicator() {
            // Disabled accounts get a "Disabled: " prefix in front of the same full name.
            return this.enabled ? getFullAccountName() : "Disabled: " + getFullAccountName();
        }
        
        @Override
        public String toString() {
            return new ToStringBuilder("SharedAccount")
                .append("sharedAccountId", sharedAccountId)
                .append("parentName", parentName)
                .append("subName", subName)
                .append("enabled", enabled)
                .append("parentCode", parentCode)
                .append("subCode", subCode)
                .append("subAccountCount", subAccountCount)
                .append("invoiceOption", invoiceOption)
                .append("commentOption", commentOption)
                .toString();
        }
    }
    
    /**
     * Get the given user's list of held print jobs.
     */
    @SuppressWarnings("unchecked")
    public List<HeldPrintJob> getUserReleaseStationJobs(String userName, int offset, int limit) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(6);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        args.add(new Integer(1)); // 1 => info level 1
        // The offset and limit go to the server unchanged for paging, as in getUserSharedAccounts.
        args.add(new Integer(offset));
        args.add(new Integer(limit));

        Vector<Vector<Object>> v = (Vector<Vector<Object>>)execute("extDeviceAPI.getUserReleaseStationJobs", args, false);

        List<HeldPrintJob> l = new ArrayList<HeldPrintJob>(v.size());

        for (Vector<Object> jobVect : v) {
            // Rows that parse to null, meaning empty ones, are left out of the list.
            HeldPrintJob job = HeldPrintJob.createFromVectorInfoLevel1(jobVect);
            if (job != null) {
                l.add(job);
            }
        }

        return l;
    }

    /**
     * Release a print job. Returns information on any errors or messages.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, String> releaseReleaseStationJob(String userName, String printJobId) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        args.add(printJobId);
        // The reply is cast to a String-valued Hashtable without checking the value types.
        return (Hashtable<String, String>)execute("extDeviceAPI.releaseReleaseStationJob", args, false);
    }
    
    /**
     * Release all print job. Returns information on any errors or messages.
     */
    @SuppressWarnings("unchecked")
    public Hashtable<String, String> releaseAllReleaseStationJobs(String userName) throws ConnectionException,
            InterruptedException {
        Vector<Object> args = new Vector<Object>(3);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        // Same reply shape as releaseReleaseStationJob, covering all of the user's held jobs at
        // once.
        return (Hashtable<String, String>)execute("extDeviceAPI.releaseAllReleaseStationJobs", args, false);
    }

    /**
     * Delete (cancel) a held print job.
     * Currently no way to return an error or message.
     */
    public void cancelReleaseStationJob(String userName, String printJobId) throws ConnectionException,
    InterruptedException {
        Vector<Object> args = new Vector<Object>(4);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(userName);
        args.add(printJobId);
        // The server's reply is ignored.
        execute("extDeviceAPI.cancelReleaseStationJob", args, false);
    }

    // ------------------------------------------------------------------------

    public static class HeldPrintJob {
        /**
         * A mutable holder parsed from a nine-element info-level-1 row.
         */
        public String printJobId;
        public String documentName;
        public int pages;
        public String formattedCost;
        public String clientMachine;
        public String printedByUser;
        public String printerName;
        public double cost;
        public Date time;
        
        public HeldPrintJob() {
        }

        // v must be in info level 1 format
        public static HeldPrintJob createFromVectorInfoLevel1(Vector<Object> v) {
            // Same rule as SharedAccount: null or empty gives null, and a shorter or mistyped row
            // throws.
            if (v == null || v.size() == 0) {
                return null;
            }
            
            HeldPrintJob job = new HeldPrintJob();
            
            job.printJobId = (String)v.get(0);
            job.documentName = (String)v.get(1);
            job.pages = ((Integer)v.get(2)).intValue();
            job.formattedCost = (String)v.get(3);
            job.clientMachine = (String)v.get(4);
            job.printedByUser = (String)v.get(5);
            job.printerName = (String)v.get(6);
            job.cost = ((Double)v.get(7)).doubleValue();
            // The ninth element must already be a java.util.Date as produced by the RPC layer; no
            // string parsing is done.
            job.time = (Date)v.get(8);
            
            return job;
        }
        
        @Override
        public String toString() {
            // Only the id, name, page count and formatted cost appear in the text.
            return new ToStringBuilder("HeldPrintJob")
                .append("printJobId", printJobId)
                .append("documentName", documentName)
                .append("pages", pages)
                .append("formattedCost", formattedCost)
                .toString();
        }
    }

    // ========================================================================

    /**
     * Report the current status of the device to the server.
     * Returns the string result from the server.
     */
    public String updateDeviceStatus(boolean inUse, boolean inError, String statusDesc) throws ConnectionException, InterruptedException {
        // Both flags are sent as Boolean objects, then the free-text description.
        Vector<Object> args = new Vector<Object>(5);
        args.add(this._sessionId);
        args.add(this._deviceId);
        args.add(inUse ? Boolean.TRUE : Boolean.FALSE);
        args.add(inError ? Boolean.TRUE : Boolean.FALSE);
        args.add(statusDesc);

        return (String) execute("extDeviceAPI.updateDeviceStatus", args, false);
    }
    
    // ------------------------------------------------------------------------

    /**
     * Save a message for later viewing in the application log.
     */
    public void writeApplicationLog(String level, String message) {
        // Every failure, including ConnectionException and InterruptedException, is caught and
        // only written to the debug log. Logging to the server therefore never throws to the
        // caller.
        try {
            Vector<Object> args = new Vector<Object>(4);
            args.add(this._sessionId);
            // The device id may still be null if registration has not succeeded, so "" is sent
            // instead.
            args.add(this._deviceId == null ? "" : this._deviceId);
            args.add(level);
            args.add(message);
            execute("extDeviceAPI.writeApplicationLog", args, false);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to write application log to server. Message: " + message + " Error: "  + e.getMessage(), e); 
            }
        }
    }
    

    // ========================================================================

    /**
     * Converts a vector of name-value vectors into a hashtable. The name
     * becomes the key and the item stored in element #1 becomes the value.
     * 
     * If an item holds more than two values, only the first two are considered.
     */
    private <T> Hashtable<String, T> nameValueVectorToHash(Vector<Vector<Object>> confVector) {
        // Populate the return hash.
        Hashtable<String, T> r = new Hashtable<String, T>(confVector.size());
        // Rows with fewer than two elements are skipped, and extra elements are ignored. A
        // repeated name keeps the later value. Hashtable.put throws a NullPointerException on a
        // null name or value.
        for (Vector<Object> item : confVector) {
            if (item.size() >= 2) {
                // The cast to T is unchecked, so a mismatched value type only shows up when the
                // caller reads it.
                r.put((String) item.elementAt(0), (T)item.elementAt(1));
            }
        }
        return r;
    }

    /**
     * Central path for every call after the socket is open. It logs the call with arguments masked
     * if asked, runs it under the client timeout through withTimeout, and logs the elapsed time.
     * RPC faults become a ConnectionException; IO errors and timeouts become one with the network
     * flag. Runtime exceptions and InterruptedException pass through unchanged.
     */
    private Object execute(final String method, final Vector<Object> args, boolean doNotLogArgs) throws ConnectionException, InterruptedException {
        try {
            // The start time is recorded only when debug logging is on, because it is used only in
            // the completion message.
            long startTime = 0;
            if (logger.isDebugEnabled()) {
                startTime = System.currentTimeMillis();
                if (doNotLogArgs) {
                    logger.debug("Calling method " + method + "(**args masked**). ");
                } else {
                    logger.debug("Calling method " + method + "(" + args + "). ");
                }
            }
            Object result = withTimeout(new TimeoutRunnable() {
                    Object run() throws IOException, RPCFault {
                        return ServerConnection.this._client.execute(method, args);
                    }
                }, this._client.getTimeoutMillis());
            if (logger.isDebugEnabled()) {
                long endTime = System.currentTimeMillis();
                logger.debug("Completed call to " + method + " in " + (endTime - startTime) + " ms. result=" + result);
            }
            return result;
        } catch (RPCFault e) {
            throw new ConnectionException(e.getMessage(), e);
        } catch (IOException e) {
            throw new ConnectionException("Error communicating with server: " + e.getMessage(), true, e);
        }
    }

    /**
     * Only the socket is closed; no end-session call is sent to the server.
     */
    public void close() {
        if (this._client != null) {
            this._client.close();
        }
    }

    // ========================================================================

    public static class ConnectionException extends ClientException {
        /**
         * True for IO failures and timeouts from the constructor and execute, and false for faults
         * reported by the server through RPCFault.
         */
        private boolean _networkError = false;

        /**
         * The constructors are package-private, so only code in this package can create these
         * exceptions.
         */
        ConnectionException(String message) {
            super(message);
        }

        ConnectionException(String message, Throwable cause) {
            super(message, cause);
        }

        ConnectionException(String message, boolean networkError, Throwable cause) {
            super(message, cause);
            this._networkError = networkError;
        }

        public final synchronized boolean isNetworkError() {
            return this._networkError;
        }
    }
}
