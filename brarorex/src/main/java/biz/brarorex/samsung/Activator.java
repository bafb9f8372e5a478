package biz.brarorex.samsung;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ServerConnection.ConnectionException;
import biz.brarorex.extdevice.client.ServerConnection.CopyDetails;
import biz.brarorex.extdevice.client.ServerConnection.DeviceTransactionDetails;
import biz.brarorex.extdevice.client.ServerConnection.FaxCostModel;
import biz.brarorex.extdevice.client.ServerConnection.FaxJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobDetails;
import biz.brarorex.extdevice.client.ServerConnection.JobType;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.extdevice.client.ServerConnection.ScanCostModel;
import biz.brarorex.extdevice.client.ServerConnection.ScanJobDetails;
import biz.brarorex.extdevice.client.ServerConnection.SharedAccount;
import biz.brarorex.samsung.lui.login.AaProvider;
import biz.brarorex.samsung.service.ConfigService;
import biz.brarorex.samsung.util.BooleanReference;
import biz.brarorex.samsung.util.Interruptible;
import biz.brarorex.samsung.util.LogAppenderResource;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiEventHandler;
import biz.brarorex.samsung.util.OsgiMustHaveResource;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.OsgiServiceRegistration;
import biz.brarorex.samsung.util.Resource;
import biz.brarorex.samsung.util.Resources;
import biz.brarorex.samsung.util.SettingsWrapper;
import biz.brarorex.samsung.util.ThreadResource;
import biz.brarorex.samsung.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.xoaframework.aa.AaLoginUI;
import net.xoaframework.aa.AaManager;
import net.xoaframework.aa.AaManager.AaMode;
import net.xoaframework.app.XOAAppContainer;
import net.xoaframework.app.application.Application;
import net.xoaframework.app.application.EAppKey;
import net.xoaframework.app.application.configuration.AppConfiguration;
import net.xoaframework.ce.jiow.SecurePartitions;
import net.xoaframework.configuration.BundleConfiguration;
import net.xoaframework.configuration.Configuration;
import net.xoaframework.idreader.IdReaderManager;
import net.xoaframework.idreader.event.IdReaderEvent.IdReaderDataType;
import net.xoaframework.idreader.event.IdReaderEvent.IdReaderEventType;
import net.xoaframework.persistence.PersistenceManager;
import net.xoaframework.plugincontext.XOAPluginContext;
import net.xoaframework.types.ServiceSelector;
import net.xoaframework.types.ServiceUsage;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;
import net.xoaframework.ui.local.definition.templatemanager.PortalRegister;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SyslogAppender;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@SuppressWarnings({"unused", "rawtypes", "unchecked"})
public class Activator implements BundleActivator {

    // Joined with VERSION in startup and loop log lines and in getApplicationName.
    private static final String APP_NAME = "PaperCut MF";
    private static final String VERSION = "v23712";

    private static final String DEVICE_TYPE = "SAMSUNG";
    // Passed to every ServerConnection that obtainServerConnection creates.
    private static final int NETWORK_TIMEOUT = 10000; // milliseconds
    // Has no date field, unlike LOGFILE_PATTERN; used for each syslog appender built by
    // createSyslogAppender.
    private static final PatternLayout SYSLOG_PATTERN = new PatternLayout("%5p %c{1}:%L - %m [%t]%n"); // level, log category + line, msg, thread
    private static final PatternLayout LOGFILE_PATTERN = new PatternLayout("%d{ISO8601} %5p %c{1}:%L - %m [%t]%n"); // date, level, log category + line, msg, thread

    private static final String LOG_FILE_NAME = "papercut.log";
    // writeLog walks indexes 2, 1, 0, so it sends at most the current file and its first two
    // rolled copies, even though the file appender keeps up to three rolled copies.
    private static final int MAX_LOG_TO_DOWNLOAD = 3;

    // DeviceSessionImpl.run sends status every 30 seconds for the first FAST_UPDATE_PERIOD_COUNT
    // periods of a session, then every 4 minutes until the session ends.
    private static final int IDLE_UPDATE_PERIOD_FAST = 30000;    // 30 seconds
    private static final int IDLE_UPDATE_PERIOD_SLOW = 240000;  // 4 minutes
    private static final int FAST_UPDATE_PERIOD_COUNT = 60;     // 30 * 60 = 30 minutes
    // Pause after a MessageKeyException before the run loop tries the whole connect sequence
    // again.
    private static final int WAIT_AFTER_ERROR = 5000;  // 5 seconds

    // Sleep between checks of a transaction's dirty flag, so a page count change reaches its file
    // on the next wake-up, roughly two seconds later at most.
    private static final int TXN_PERSIST_INTERVAL = 2000;     // 2 seconds
    // Files are named "<slot>.txn" and "<slot>.txn-backup" in the file storage root, where slot is
    // a transaction counter modulo TXN_MAX_CONCURRENT.
    private static final String TXN_FILE_SUFFIX = ".txn";
    private static final String TXN_BACKUP_SUFFIX = ".txn-backup";
    // Bounds the slot numbers used for transaction files; commitPendingTxns scans exactly slots 0
    // to 19, and the 21st transaction (counter 20) reuses slot 0.
    private static final int TXN_MAX_CONCURRENT = 20;

    private static final Logger logger = Logger.getLogger(Activator.class);
    // Parent logger of the bundle's package tree: updateDebugMode sets its level and the rolling
    // file appender is attached here, while the syslog appender goes on the root logger instead.
    private static final Logger papercutRootLogger = Logger.getLogger("biz.brarorex");

    // Holds the ApplicationInstance service registration and the maintenance thread; stop releases
    // them together.
    private final Resources _bundleResources = new Resources();

    // Does only quick setup and leaves the long-running work to the maintenance thread, so the
    // framework's start call returns promptly; any failure is logged and rethrown, with
    // non-Exception throwables wrapped because start may only declare Exception.
    public void start(final BundleContext bundleContext) throws Exception {
        System.out.println("starting bundle ...");

        try {
            // reset logging configuration
            LogManager.resetConfiguration();

            // The inner instance owns all application state; it is created before anything else so
            // both the service registration and the thread below share the same object.
            final ApplicationInstanceImpl appInstance = new ApplicationInstanceImpl(bundleContext);

            _bundleResources.add(new OsgiServiceRegistration<ApplicationInstance>(bundleContext, "application instance service", ApplicationInstance.class, appInstance));

            // The maintenance thread runs ApplicationInstanceImpl.run, which leaves its session
            // loop when the thread's interrupt flag is seen or an InterruptedException is thrown.
            _bundleResources.add(new ThreadResource("maintenance thread", new Interruptible() {
                public void run() throws InterruptedException {
                    appInstance.run();
                }
            }));

        } catch (Exception e) {
            logger.error(e, e);
            throw e;
        } catch (Throwable t) {
            logger.error(t, t);
            throw new Exception(t);
        }
    }

    // Releasing the bundle resources removes the service and stops the maintenance thread before
    // log4j is reset, so the thread's shutdown messages can still reach its appenders.
    public void stop(BundleContext bundleContext) throws Exception {
        logger.info("stopping bundle ...");
        _bundleResources.release();
        // Resetting log4j removes the file and syslog appenders added while the bundle ran.
        LogManager.resetConfiguration();
        System.out.println("bundle stopped");
        logger.debug("Reset log configuration.");
    }

    // Application-wide state shared by the maintenance loop, the device sessions and their
    // transactions: status message, print job count, most recent session, file storage root,
    // transaction counter and logout timer. Its getters and setters synchronize on this instance,
    // and session and transaction code also lock it explicitly when touching _logoutTask or
    // _txnCounter.
    class ApplicationInstanceImpl implements ApplicationInstance {

        private final BundleContext _bundleContext;
        /**
         * Message key and parameters shown as the application's status; set by the run loop before
         * connecting and on every connection error, params may be null.
         */
        private String _statusMessageKey;
        private Object _statusMessageParams[];
        /**
         * Last value passed to setJobCount; isBusyPrinting reports true while it is above zero.
         */
        private int _jobCount;
        private int _jobCountTimeoutSecs;
        /**
         * Replaced on each loop pass and never set back to null, so between passes it can still
         * point at a session that has been released.
         */
        private DeviceSession _mostRecentDeviceSession;

        /**
         * Grows by one for each transaction created; only its value modulo TXN_MAX_CONCURRENT is
         * used, as the slot for that transaction's files.
         */
        private int _txnCounter;
        /**
         * Set once at the start of run, before the log appender or any transaction file needs it.
         */
        private File _fileStorageRoot;

        /**
         * Created in run and cancelled when the application resources are released, which drops
         * any scheduled logout task.
         */
        private Timer _timer;
        /**
         * At most one logout task is pending; guarded by this instance's monitor and set to null
         * when it fires or when stopLogoutTimer cancels it.
         */
        private TimerTask _logoutTask;

        /**
         * Both fields change in one synchronized step, so a status update never leaves a new key
         * with the old parameters stored.
         */
        private synchronized void updateStatusMessage(String statusMessageKey, Object[] statusMessageParams) {
            _statusMessageKey = statusMessageKey;
            _statusMessageParams = statusMessageParams;
        }

        private ApplicationInstanceImpl(final BundleContext bundleContext) {
            _bundleContext = bundleContext;
        }

        /**
         * Publishes a ConfigService whose getSettings reads the bundle settings afresh on every
         * call, whose saveSettings writes into the framework's bundle configuration, and whose
         * writeLog streams the log files to a caller.
         */
        private OsgiServiceRegistration<ConfigService> createConfigService() {
            return new OsgiServiceRegistration<ConfigService>(_bundleContext, "config service", ConfigService.class, new ConfigService() {
                public Map<String, String> getSettings() throws InterruptedException {
                    return new SettingsWrapper(_bundleContext).getProperties();
                }

                // The Configuration service is held only for the duration of the call and released
                // in finally; any failure is logged and rethrown as IOException so callers see one
                // exception type.
                public void saveSettings(final Map<String, String> settings) throws IOException {
                    Resources resources = new Resources();
                    try {
                        Configuration configService = resources.add(new OsgiMustHaveResource<Configuration>(_bundleContext, Configuration.class));
                        // save settings to the Samsung config
                        BundleConfiguration bundleConfig = configService.getBundleConfiguration();
                        // If the framework then posts a configuration notification event for this
                        // bundle, the running session's handler releases it and the loop rebuilds
                        // the session from the new settings.
                        bundleConfig.putAll(settings);
                    } catch (Exception e) {
                        logger.error(e, e);
                        throw new IOException(e);
                    } finally {
                        resources.release();
                    }
                }

                // Writes the log files back to back into the caller's stream, which is not closed
                // here; with MAX_LOG_TO_DOWNLOAD of 3 the order is "papercut.log.2",
                // "papercut.log.1", then "papercut.log", and any file that does not exist is
                // skipped.
                public void writeLog(OutputStream out) throws IOException {
                    // copy log files, oldest first to newest last
                    String baseLogFile = getLogFile();
                    long totalBytes = 0;
                    for (int i = MAX_LOG_TO_DOWNLOAD - 1; i >= 0; i--) {
                        String logFileName = baseLogFile + (i == 0 ? "" : ("." + i));
                        File logFile = new File(logFileName);
                        if (logFile.exists()) {
                            logger.debug("Sending contents of file: " + logFileName);
                            FileInputStream fis = new FileInputStream(logFile);
                            try {
                                int read;
                                byte buf[] = new byte[4 * 1024];
                                // read returns -1 only at end of file, so the loop copies every
                                // byte in 4 KB chunks and counts them for the closing debug line.
                                while ((read = fis.read(buf)) >= 0) {
                                    out.write(buf, 0, read);
                                    totalBytes += read;
                                }
                            } finally {
                                fis.close();
                            }
                        }
                    }
                    logger.debug("Total log file bytes written: " + totalBytes);
                }
            });
        }

        /**
         * Returns the server's device configuration merged with defaults for the extended keys: a
         * key whose server value is missing or blank gets a default that is also sent back to the
         * server, while keys the server already holds are left alone. For example, if the server
         * has the locked-sender key set to "N" it stays "N"; if the key is absent, "Y" is uploaded
         * and appears in the returned map.
         */
        private Map<String, Object> fetchAndUpdateDeviceConfig(ServerConnection serverConnection, String serverLocale) throws ConnectionException, InterruptedException {
            // get any updated config from the server
            Hashtable<String, Object> deviceConfig = new Hashtable<String, Object>();
            deviceConfig.putAll(serverConnection.getAllDeviceConfig());

            // check-update device config (backwards compatible extended properties)
            Hashtable<String, Object> newDeviceConfig = new Hashtable<String, Object>();
            // Checks the value fetched from the server, not the pending defaults;
            // StringUtils.isBlank treats null, empty and whitespace-only values alike, so each of
            // them is replaced.
            class SetDefault {
                void run(String key, String defaultValue) {
                    String value = (String) deviceConfig.get(key);
                    if (StringUtils.isBlank(value)) {
                        newDeviceConfig.put(key, defaultValue);
                    }
                }
            }

            // check-update device config (extended properties - can be changed and uploaded by user)
            new SetDefault().run("ext-device.samsung.restricted.allow-multiple-login", "N");

            // The three email keys default to "Y"; updateScanEmailAddress later turns them into
            // the scan-to-email "to" and sender settings.
            new SetDefault().run("ext-device.samsung.email.personalized-sender", "Y");
            new SetDefault().run("ext-device.samsung.email.locked-sender", "Y");
            new SetDefault().run("ext-device.samsung.email.personalized-destination", "Y");

            // Defaults that show release on login and let getLoginTarget use its "DEFAULT" branch.
            new SetDefault().run("ext-device.samsung.login.show-release", "Y");
            new SetDefault().run("ext-device.samsung.login.select-function", "DEFAULT");

            // update device config
            if (newDeviceConfig.size() > 0) {
                // The server is written only when at least one default was missing, so a fully
                // configured device makes no write here; the defaults are then merged so the
                // session sees them at once.
                serverConnection.setDeviceConfigs(newDeviceConfig);
                deviceConfig.putAll(newDeviceConfig);
            }
            // Read-only, so the GetConfigInt helper and the DeviceSessionImpl arguments built from
            // it all see one fixed snapshot of this pass.
            return Collections.unmodifiableMap(deviceConfig);
        }

        /**
         * Fills the caller's table in place rather than returning a new one, because that same
         * table is later handed to createLookAndFeel and served by getCustomMessages; a missing or
         * blank "welcome" message is set to "DEFAULT" both on the server and locally.
         */
        private void fetchAndUpdateCustomMessages(final Hashtable<String, String> customMessages, ServerConnection serverConnection) throws ConnectionException, InterruptedException {
            // get any uploaded custom device message from the server
            customMessages.putAll(serverConnection.getAllDeviceMessages());

            // check update custom messages
            final Hashtable<String, String> newMessages = new Hashtable<String, String>();
            // Like SetDefault in fetchAndUpdateDeviceConfig, it looks at the values already
            // fetched, so only missing or blank keys get the default.
            class NewMessage {
                void run(String key) {
                    String value = customMessages.get(key);
                    if (StringUtils.isBlank(value)) {
                        newMessages.put(key, "DEFAULT");
                    }
                }
            }
            new NewMessage().run("welcome");

            // update custom messages
            if (newMessages.size() > 0) {
                // Only called when a default was added, so normal passes do no write.
                serverConnection.setDeviceMessages(newMessages);
                customMessages.putAll(newMessages);
            }
        }

        /**
         * Validates the hostname before any connection is made and the device name before
         * registering, then registers under DEVICE_TYPE; each failure becomes a
         * MessageKeyException whose key and parameters are shown as the status and whose last
         * argument goes to the log.
         */
        private ServerConnection obtainServerConnection(String serverHostname, int serverPort, String deviceName) throws MessageKeyException, ConnectionException, InterruptedException {
            // check for valid server address
            if (StringUtils.isBlank(serverHostname)) {
                throw new MessageKeyException("Activator.hostNameNotSet", null, "serverHostname not set");
            }

            // get server connection
            ServerConnection serverConnection = new ServerConnection(serverHostname, serverPort, NETWORK_TIMEOUT);

            // register device
            if (StringUtils.isBlank(deviceName)) {
                throw new MessageKeyException("Activator.deviceNameNotSet", null, "deviceName not set");
            }

            String deviceType = DEVICE_TYPE;
            // Success is signalled only by a non-blank "deviceId" in the result; otherwise
            // "errorCode" chooses the message key, e.g. "DUPLICATE_NAME" gives
            // "Activator.duplicateName" with the device name as parameter.
            final Hashtable<String, Object> registerResult = serverConnection.registerDevice(deviceName, deviceType);
            if (StringUtils.isBlank((String) registerResult.get("deviceId"))) {
                final String logMessage = "error registering device: " + registerResult.get("errorCode") + " / " + registerResult.get("errorMessage");
                if ("DUPLICATE_NAME".equals(registerResult.get("errorCode"))) {
                    throw new MessageKeyException("Activator.duplicateName", new Object[]{deviceName}, logMessage);
                } else if ("NOT_LICENSED".equals(registerResult.get("errorCode"))) {
                    // This key gets the device type rather than the device name as its parameter,
                    // and any other error code falls through to the generic registration error
                    // with code and text.
                    throw new MessageKeyException("Activator.licenseExceeded", new Object[]{deviceType}, logMessage);
                } else {
                    throw new MessageKeyException("Activator.registrationError", new Object[]{registerResult.get("errorCode"), registerResult.get("errorMessage")}, logMessage);
                }
            }

            return serverConnection;
        }

        /**
         * Commits transactions whose files were left behind, for example by a restart while a
         * transaction was open, so their pages are charged on the server; it scans every slot 0 to
         * 19, reads each file and completes its transaction with the stored details. Synchronized
         * on the application instance, so two loop passes never scan at once.
         */
        private synchronized void commitPendingTxns(ServerConnection serverConnection) {
            int j = 0;
            while (j < TXN_MAX_CONCURRENT) {
                // Same names the persistence thread of TxnWrapperImpl writes to, so the slot scan
                // finds exactly those files.
                File txn = new File(getFileStorageRoot(), String.valueOf(j) + TXN_FILE_SUFFIX);
                File txnBackup = new File(getFileStorageRoot(), String.valueOf(j) + TXN_BACKUP_SUFFIX);
                // Either file is enough, because the backup can exist alone when a write was cut
                // off between the rename and the new file's creation.
                if (txn.exists() || txnBackup.exists()) {
                    logger.warn("persisted txn found - committing");
                    try {
                        class CommitCopyDetails {
                            /**
                             * The finally deletes the file whether the commit works or not, so
                             * each file is tried once; the file format is a UTF transaction id
                             * followed by serialized copy, fax and scan details, as the
                             * persistence thread writes them.
                             */
                            void run(File txn) throws IOException, ClassNotFoundException, ConnectionException, InterruptedException {
                                try {
                                    logger.debug("Loading txn file: " + txn);
                                    ObjectInputStream txnFileInput = new ObjectInputStream(new FileInputStream(txn));
                                    try {
                                        // restore - read transactionId
                                        final String txnId = txnFileInput.readUTF();
                                        logger.debug("persisted txn read: " + txnId);

                                        // restore - read copy/scan/fax details
                                        final JobDetails jobDetails = new JobDetails();
                                        try {
                                            // The loop has no exit condition; reading past the
                                            // last object throws EOFException, an IOException, and
                                            // the handler below is the place where the gathered
                                            // details are committed.
                                            while (true) {
                                                Object details = txnFileInput.readObject();
                                                if (details instanceof CopyDetails) {
                                                    jobDetails.appendCopyDetails((CopyDetails) details);
                                                    logger.debug("found copy details: " + details.toString());
                                                }
                                                if (details instanceof FaxJobDetails) {
                                                    jobDetails.appendFaxDetails((FaxJobDetails) details);
                                                    logger.debug("found fax details: " + details.toString());
                                                }
                                                if (details instanceof ScanJobDetails) {
                                                    jobDetails.appendScanDetails((ScanJobDetails) details);
                                                    logger.debug("found scan details: " + details.toString());
                                                }
                                            }
                                        } catch (IOException e) {
                                            // Commits with the same argument shape
                                            // syncTentativeCommit uses for a live transaction, so
                                            // restored details are charged the same way.
                                            logger.debug("txn file: " + e.toString());

                                            // complete the transaction on the server
                                            serverConnection.completeDeviceTransaction(txnId, -1d, jobDetails, "", null);
                                            logger.debug("persisted txn committed");
                                        }
                                    } finally {
                                        // close file
                                        txnFileInput.close();
                                    }
                                } finally {
                                    // delete file
                                    txn.delete();
                                }
                            }
                        }

                        // An IOException reaches here only from opening the file or reading its
                        // header and id, because read errors inside the object loop are caught
                        // within run. A missing primary, as when only "3.txn-backup" survived,
                        // throws FileNotFoundException here and the backup is committed instead.
                        try {
                            new CommitCopyDetails().run(txn);
                            txnBackup.delete();
                        } catch (IOException e) {
                            // When the primary commits, the backup holds an older snapshot of the
                            // same transaction and is deleted without being committed.
                            new CommitCopyDetails().run(txnBackup);
                        }
                    } catch (ClientException e) {
                        // Errors are logged and the scan moves on to the next slot; since each run
                        // deletes its file in finally, the failed transaction's data is gone.
                        logger.error("can't commit persisted txn, txn data lost", e);
                    } catch (IOException e) {
                        logger.error(e, e);
                    } catch (Throwable t) {
                        logger.error(t, t);
                    }
                }
                j++;
            }
        }

        /**
         * Builds the session's look and feel, fetching the footer image once when the object is
         * created rather than on every getFooter call; any IOException, including a missing image,
         * leaves the footer null.
         */
        private DeviceSession.LookAndFeel createLookAndFeel(final String serverHostname, final int serverPortHttp, final Hashtable<String, String> customMessages) {
            return new DeviceSession.LookAndFeel() {
                private final byte[] cachedFooter;

                {
                    // get any uploaded custom device image from the server
                    byte cache[];
                    try {
                        // The image URL uses the separate HTTP port setting, not the port used for
                        // the server connection.
                        URL imageUrl = new URL("http", serverHostname, serverPortHttp, "/custom/device/samsung/footer.png");
                        InputStream in = imageUrl.openStream();
                        try {
                            // readNBytes reads at most 51,200 bytes; anything past that is not
                            // read, and a smaller image is returned at its own length.
                            cache = in.readNBytes(50 * 1024);
                        } finally {
                            in.close();
                        }
                        logger.info("using external footer");
                    } catch (IOException e) {
                        // file not found
                        logger.info("no external footer");
                        cache = null;
                    }
                    cachedFooter = cache;
                }

                @Override
                public byte[] getFooter() {
                    return cachedFooter;
                }

                @Override
                public Hashtable<String, String> getCustomMessages() {
                    // Returns the very table filled by fetchAndUpdateCustomMessages, not a copy.
                    return customMessages;
                }
            };
        }

        /**
         * Builds the balance formatter from the server's currency and decimal settings. With
         * currency "$", decimal symbol "." and 2 decimals the pattern is "¤#,##0.00" with ","
         * grouping, so 1234.5 prints "$1,234.50"; with decimal symbol "," and 0 decimals it prints
         * "$1.234".
         */
        private DecimalFormat getBalanceFormat(String currencySymbolSetting, String decimalSymbolSetting, int decimals) {
            String currencySymbol = StringUtils.trimToEmpty(currencySymbolSetting);
            // Only a setting that starts with "," selects a comma; anything else, including blank
            // or null, gives a period.
            char decimalSymbol = StringUtils.trimToEmpty(decimalSymbolSetting).startsWith(",") ? ',' : '.';
            // The "¤" placeholder is only added when a currency symbol is set; zero or negative
            // decimals produce no decimal point and no fraction digits.
            String value = (StringUtils.isBlank(currencySymbol) ? "" : "\u00A4") + "#,##0" +
                    (decimals > 0 ? "." : "") + StringUtils.rightPad("", decimals, '0');
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setCurrencySymbol(currencySymbol);
            // The grouping separator is always the opposite symbol, so grouping and decimal marks
            // never coincide.
            decimalFormatSymbols.setGroupingSeparator(decimalSymbol == ',' ? '.' : ',');
            decimalFormatSymbols.setDecimalSeparator(decimalSymbol);
            decimalFormatSymbols.setMonetaryDecimalSeparator(decimalSymbol);
            return new DecimalFormat(value, decimalFormatSymbols);
        }

        /**
         * Logs only when the value changes, so the per-pass call stays quiet in steady state.
         */
        private synchronized void setJobCountTimeoutSecs(int jobCountTimeOutSecs) {
            if (jobCountTimeOutSecs != _jobCountTimeoutSecs) {
                logger.debug("updateJobCountTimeOutSecs: " + jobCountTimeOutSecs);
                _jobCountTimeoutSecs = jobCountTimeOutSecs;
            }
        }

        private synchronized void setMostRecentDeviceSession(DeviceSession deviceSession) {
            _mostRecentDeviceSession = deviceSession;
        }

        private synchronized void setFileStorageRoot(File fileStorageRoot) {
            logger.debug("File storage root to: " + fileStorageRoot);
            _fileStorageRoot = fileStorageRoot;
        }

        private synchronized File getFileStorageRoot() {
            return _fileStorageRoot;
        }

        /**
         * Path of the current log file, used both by the rolling file appender and by writeLog;
         * before setFileStorageRoot runs the root is null and the path is just the bare file name.
         */
        public synchronized String getLogFile() {
            return new File(_fileStorageRoot, LOG_FILE_NAME).getPath();
        }

        /**
         * Sets the level on every call but logs only on a change; the level covers every logger
         * below the package-root logger.
         */
        private synchronized void updateDebugMode(boolean debugMode) {
            final Level newMode = debugMode ? Level.DEBUG : Level.INFO;
            if (newMode != papercutRootLogger.getLevel()) {
                logger.info("Enable debug logging: " + debugMode);
            }
            papercutRootLogger.setLevel(newMode);
        }

        /**
         * A blank override leaves the current locale unchanged; any throwable is logged and
         * swallowed so a bad value cannot break the session loop or the status loop that calls
         * this every period.
         */
        private synchronized void setLocaleOverride(final String localeOverrideText) {
            try {
                if (StringUtils.isNotBlank(localeOverrideText)) {
                    logger.info("Setting locale override: " + localeOverrideText);
                    Message.changeSamsungLocale(localeOverrideText);
                }
            } catch (Throwable t) {
                logger.warn("setLocaleOverride(" + localeOverrideText + "): " + t, t);
            }
        }

        /**
         * Cancelling stops a scheduled task from firing but not one already running; clearing the
         * field lets resetLogoutTimer start afresh.
         */
        public synchronized void stopLogoutTimer() {
            if (_logoutTask != null) {
                logger.debug("Stop logout timer.");
                _logoutTask.cancel();
                _logoutTask = null;
            }
        }

        /**
         * Wraps a syslog appender in an AsyncAppender on the root logger; both are added to the
         * passed session resources, so each loop pass builds a fresh pair and its release removes
         * them, which is how a changed syslog server takes effect on the next pass.
         */
        private synchronized Resource<?> createSyslogAppender(final Resources resources, final String syslogServer) {
            return new LogAppenderResource(Logger.getRootLogger(), "async appender") {
                @Override
                protected org.apache.log4j.Appender obtainAppender() {
                    // asynchronous so logging doesn't block/slow device
                    final AsyncAppender asyncAppender = new AsyncAppender();
                    resources.add(new Resource<org.apache.log4j.Appender>("syslog appender") {
                        protected org.apache.log4j.Appender obtainImpl() throws RuntimeException {
                            // The third argument is the syslog facility code, which the inline
                            // note gives as user.
                            org.apache.log4j.Appender appender = new SyslogAppender(SYSLOG_PATTERN, syslogServer, 8); // facility user
                            asyncAppender.addAppender(appender);
                            return appender;
                        }

                        protected void releaseImpl() {
                            // Detaches the syslog appender before closing it so the async appender
                            // does not hand events to a closed appender.
                            asyncAppender.removeAppender(_value);
                            _value.close();
                        }
                    });
                    return asyncAppender;
                }
            };
        }

        /**
         * Logs the framework's system configuration once per loop pass; the null checks skip
         * logging when the service or any part of the configuration is missing, and errors are
         * only logged.
         */
        private synchronized void logSystemConfig() {
            Resources resources = new Resources();
            try {
                Configuration xoaConfig = resources.add(new OsgiResource<Configuration>(_bundleContext, Configuration.class));
                if (xoaConfig != null && xoaConfig.getSystemConfiguration() != null && xoaConfig.getSystemConfiguration().getAll() != null
                        && xoaConfig.getSystemConfiguration().getAll().entrySet() != null) {
                    logger.info("system configuration:" + xoaConfig.getSystemConfiguration().getAll());
                }
            } catch (Exception e) {
                logger.error(e, e);
            } finally {
                resources.release();
            }
        }

        /**
         * Runs on the maintenance thread for the bundle's lifetime. It first sets up storage,
         * logging, the config service, timer, job tracker and authentication, then loops building
         * one device session per pass; an interrupt or InterruptedException ends the loop through
         * the outer catch, and everything in appResources is released on the way out.
         */
        private void run() throws InterruptedException {
            System.out.println("appInstance.run");
            Resources appResources = new Resources();
            try {
                // get persistence manager
                final PersistenceManager pmRes = appResources.add(new OsgiMustHaveResource<PersistenceManager>(_bundleContext, PersistenceManager.class));
                // The storage root must be set before the file appender below, which asks
                // getLogFile for its path, and before any transaction file is written or scanned.
                final URL storageRootURI = pmRes.getPrivateStorage(SecurePartitions.HDD_SYS);
                File storageRoot = new File(storageRootURI.getFile());
                setFileStorageRoot(storageRoot);
                try {
                    appResources.add(new LogAppenderResource(papercutRootLogger, "file appender") {
                        @Override
                        protected org.apache.log4j.Appender obtainAppender() throws Exception {
                            // Keeps up to three rolled copies of 10 MB each plus the current file,
                            // about 40 MB of logs at most.
                            return new RollingFileAppender(LOGFILE_PATTERN, getLogFile()) {{
                                setMaxBackupIndex(3);
                                setMaxFileSize("10MB");
                                setEncoding("UTF8");
                            }};
                        }
                    });
                    // debug logging until the settings are read
                    papercutRootLogger.setLevel(Level.DEBUG);
                    logger.info("Starting: " + APP_NAME + " " + VERSION);
                } catch (Exception e) {
                    // A logging failure does not stop startup; the message goes to standard output
                    // because the file appender may not exist.
                    System.out.println("Unable to setup log appender. " + e.getMessage());
                    e.printStackTrace(System.out);
                }

                // The config service is available from this point on, before authentication is set
                // up and before any server connection.
                appResources.add(createConfigService());

                // Releasing this resource cancels the timer, which also drops any pending logout
                // task.
                _timer = appResources.add(new Resource<Timer>("timer") {
                    @Override
                    protected <Ex extends Exception> Timer obtainImpl() throws Ex {
                        return new Timer();
                    }

                    @Override
                    protected void releaseImpl() {
                        // Timer.cancel discards all scheduled tasks and ends the timer thread.
                        _value.cancel();
                    }
                });

                // The job tracker runs on its own thread for the application's lifetime and is
                // stopped with appResources.
                appResources.add(new ThreadResource("job tracker", new Interruptible() {
                    public void run() throws InterruptedException {
                        new JobTracker().run(_bundleContext);
                    }
                }));

                // get AA manager
                final AaManager aaMgr = appResources.add(new OsgiMustHaveResource<AaManager>(_bundleContext, AaManager.class));
                // get portal register
                final PortalRegister register = appResources.add(new OsgiMustHaveResource<PortalRegister>(_bundleContext, PortalRegister.class));
                // create AA provider to handle PaperCut authentication
                final net.xoaframework.aa.AaProvider aaProv = new AaProvider(_bundleContext, aaMgr, register);
                // Registered as an OSGi service so the filtered lookup further down can find it by
                // name and make it the current provider.
                appResources.add(new OsgiServiceRegistration<net.xoaframework.aa.AaProvider>(_bundleContext, "aa provider", net.xoaframework.aa.AaProvider.class, aaProv));

                // setup PaperCut for login handling
                final AaMode currentAuthMode = aaMgr.getAuthenticationMode();
                logger.debug("Current authentication mode: " + currentAuthMode);
                // Only switches authentication on when it is off; an application or device mode
                // already in place is kept.
                if (currentAuthMode == AaMode.NONE) {
                    logger.debug("Authentication not enable - enable device authentication.");
                    aaMgr.setAuthenticationMode(AaMode.DEVICE);
                } else {
                    logger.debug("Leave authentication mode unchanged.");
                }
                // Fixed pauses separate the authentication mode change from the login UI lookup
                // and the UI selection from the provider lookup.
                Thread.sleep(8 * 1000);
                // The filter accepts only the login UI service whose getName equals the fixed
                // name; every service it inspects is ungotten in finally so the check leaves no
                // usage count behind.
                final AaLoginUI loginUI = appResources.add(new OsgiMustHaveResource<AaLoginUI>(_bundleContext, AaLoginUI.class, new Utils.ServiceFilter() {
                    public boolean allow(ServiceReference ref) {
                        try {
                            return "PaperCut".equals(((AaLoginUI) _bundleContext.getService(ref)).getName());
                        } finally {
                            _bundleContext.ungetService(ref);
                        }
                    }
                }));
                logger.debug("Setup PaperCut as the login UI: " + loginUI);
                // The device's local UI is pointed at this login UI by name.
                aaMgr.setCurrentAaLoginUiForLUI(loginUI.getName());
                Thread.sleep(5 * 1000);
                // Looks up the provider registered above by matching its name to aaProv's, so the
                // manager is given the provider as the framework holds it.
                final net.xoaframework.aa.AaProvider myProv = appResources.add(new OsgiMustHaveResource<net.xoaframework.aa.AaProvider>(_bundleContext, net.xoaframework.aa.AaProvider.class, new Utils.ServiceFilter() {
                    public boolean allow(ServiceReference ref) {
                        try {
                            return aaProv.getName().equals(((net.xoaframework.aa.AaProvider) _bundleContext.getService(ref)).getName());
                        } finally {
                            _bundleContext.ungetService(ref);
                        }
                    }
                }));
                logger.debug("Setup PaperCut as the AA provder: " + myProv);
                // Makes this bundle's provider the one that handles device logins.
                aaMgr.setCurrentAaProvider(myProv.getName());

                // Must disable print authentication
                if (aaMgr.getAuthenticationMode() == AaMode.DEVICE) {
                    // The mode is read again, since it may have just been set to device; in any
                    // other mode print authentication is left as it is.
                    logger.debug("Disable print authentication (device auth).");
                    aaMgr.setPrintAuthentication(false);
                } else if (aaMgr.getAuthenticationMode() == AaMode.APPLICATION) {
                    logger.debug("Disable print authentication (application auth).");
                    aaMgr.setApplicationSecurity("Print", false);
                }

                // Each pass builds one server connection and one device session; interrupted()
                // also clears the flag, and an interrupt thrown from a sleep or wait escapes to
                // the outer Throwable catch instead.
                while (true) {
                    if (Thread.interrupted()) {
                        logger.debug("appInstance: Thread.interrupted()");
                        break;
                    }
                    // Per-pass resources, currently only the syslog appenders, released at the end
                    // of each pass whatever the outcome.
                    final Resources sessionResources = new Resources();
                    try {
                        logger.debug("appInstance.run loop: " + APP_NAME + " " + VERSION);
                        logSystemConfig();
                        // Settings are read again every pass, so changes made through the config
                        // service apply to the next session.
                        final SettingsWrapper settings = new SettingsWrapper(_bundleContext);
                        // setup syslog appender
                        if (StringUtils.isNotBlank(settings.getString("settings.syslogServer"))) {
                            // No syslog appender is added when the server setting is blank.
                            sessionResources.add(createSyslogAppender(sessionResources, settings.getString("settings.syslogServer")));
                        }
                        // Debug logging set during startup is replaced here by the configured
                        // level.
                        updateDebugMode(settings.getBoolean("settings.debugMode"));
                        setLocaleOverride(settings.getString("settings.localeOverride"));

                        // initialize log-in status
                        updateStatusMessage("Activator.statusConnecting2", null);

                        // get server connection //
                        try {
                            // Host, port and device name come from the bundle settings; a
                            // ClientException raised anywhere inside, including from the session's
                            // run, is turned into a failed-to-connect status for this host.
                            ServerConnection serverConnection = obtainServerConnection(settings.getString("settings.serverHostname"), settings.getInt("settings.serverPort"), settings.getString("settings.deviceName"));
                            try {
                                // commit any pending transactions - AFTER checking for valid server
                                commitPendingTxns(serverConnection);

                                // Checks between the slow server calls let an interrupt end the
                                // thread without starting a whole session.
                                if (Thread.interrupted()) {
                                    throw new InterruptedException();
                                }
                                // get required properties from the server
                                final Hashtable<String, Object> globalConfig = serverConnection.getAllGlobalConfig();
                                // The server locale from the global config is passed along but the
                                // device config fetch does not read it.
                                final Map<String, Object> deviceConfig = fetchAndUpdateDeviceConfig(serverConnection, (String) globalConfig.get("server-locale"));
                                // A disabled device goes down the error path, so the loop keeps
                                // polling every WAIT_AFTER_ERROR plus connection time until it is
                                // enabled again.
                                if("Y".equals(deviceConfig.get("system.disabled-by-admin"))) {
                                    throw new MessageKeyException("Activator.deviceDisabled", null, "device disabled");
                                }

                                if (Thread.interrupted()) {
                                    throw new InterruptedException();
                                }
                                // A fresh table per pass, so messages from an earlier session are
                                // never carried over.
                                final Hashtable<String, String> customMessages = new Hashtable<String, String>();
                                fetchAndUpdateCustomMessages(customMessages, serverConnection);

                                // set current settings snapshot
                                class GetConfigInt {
                                    /**
                                     * Integer.parseInt throws NumberFormatException for both null
                                     * and non-numeric text, so a missing key or a value such as
                                     * "abc" both give the default, e.g. 60.
                                     */
                                    int run(String key, int defaultVal) {
                                        try {
                                            return Integer.parseInt((String) deviceConfig.get(key));
                                        } catch (NumberFormatException e) {
                                            return defaultVal;
                                        }
                                    }
                                }

                                // update application
                                setJobCountTimeoutSecs(new GetConfigInt().run("ext-device.samsung.release.show-busy.job-timeout", 60));

                                // StringUtils.split drops empty tokens, so "COPIER,,SCANNER"
                                // tracks copying and scanning but not faxing and does not mark a
                                // release station.
                                final List<String> deviceFunctions = Arrays.asList(StringUtils.split((String) deviceConfig.get("system.device-function"), ','));
                                // Collects the pass's settings into an immutable snapshot; balance
                                // decimals default to 2 when the server omits them, and most flags
                                // compare against "Y" ignoring case while the PIN and ID-mask
                                // flags need an exact "Y".
                                final DeviceSessionImpl deviceSession = new DeviceSessionImpl(serverConnection, (String) deviceConfig.get("system.config-last-updated"), new GetConfigInt().run("system.inactivity-timeout-secs", 60),
                                        deviceFunctions.contains("COPIER"), deviceFunctions.contains("SCANNER"), deviceFunctions.contains("FAX"), deviceFunctions.contains("RELEASE_STATION"),
                                        Collections.unmodifiableList(Arrays.asList(StringUtils.split((String) deviceConfig.get("system.allowed-auth-modes"), ','))),
                                        "Y".equals(deviceConfig.get("system.auth-id-login-requires-pin")), "Y".equals(deviceConfig.get("system.auth-mask-id-number")),
                                        (String) deviceConfig.get("system.auto-login-user-name"),
                                        createLookAndFeel(settings.getString("settings.serverHostname"), settings.getInt("settings.serverPortHttp"), customMessages),
                                        getBalanceFormat((String) globalConfig.get("currency-symbol"), (String) globalConfig.get("decimal-symbol"),
                                                globalConfig.get("balance-decimals") == null ? 2 : (Integer) globalConfig.get("balance-decimals")), settings.getString("settings.localeOverride"), "Y".equalsIgnoreCase((String) deviceConfig.get("system.account-confirmation")),
                                        "Y".equalsIgnoreCase((String) deviceConfig.get("ext-device.samsung.login.show-release")),
                                        (String) deviceConfig.get("ext-device.samsung.login.select-function"),
                                        "Y".equalsIgnoreCase((String) deviceConfig.get("ext-device.samsung.email.personalized-sender")),
                                        "Y".equalsIgnoreCase((String) deviceConfig.get("ext-device.samsung.email.locked-sender")),
                                        "Y".equalsIgnoreCase((String) deviceConfig.get("ext-device.samsung.email.personalized-destination")),
                                        "Y".equalsIgnoreCase((String) deviceConfig.get("ext-device.samsung.restricted.allow-multiple-login")));
                                // Stored before the session runs so ApplicationInstance callers
                                // can reach it during the run and after it ends.
                                setMostRecentDeviceSession(deviceSession);

                                // Kept apart from sessionResources so the session's service
                                // registration is removed before the session is torn down.
                                final Resources runSessionResources = new Resources();
                                try {
                                    // Publishes the session as an OSGi service only for as long as
                                    // run is blocking.
                                    runSessionResources.add(new OsgiServiceRegistration<DeviceSession>(_bundleContext, "device session service", DeviceSession.class, deviceSession));
                                    // Blocks until the session is released or fails.
                                    deviceSession.run();
                                } finally {
                                    logger.debug("appInstance.run() release run session resources.");
                                    // Unregistering first means nothing new can find the session
                                    // while it is being released.
                                    runSessionResources.release();
                                    // Marks the session invalid and wakes any wait, so
                                    // TxnWrapperImpl.acquire refuses from here on.
                                    deviceSession.release();
                                    // Releases the current transaction, which then commits in the
                                    // background once its jobs are done.
                                    deviceSession.clearLogin();
                                    logger.debug("appInstance.run() run session resources released.");
                                }
                            } finally {
                                // Closed once the pass's session ends, on success or failure
                                // alike.
                                serverConnection.close();
                            }
                        } catch (ClientException e) {
                            // The exception's message becomes the log text, while the status shows
                            // the failed-to-connect key with the hostname.
                            throw new MessageKeyException("Activator.failedToConnect", new Object[]{settings.getString("settings.serverHostname")}, e.getMessage());
                        }
                    } catch (MessageKeyException e) {
                        // The error key and parameters become the visible status until the next
                        // pass sets the connecting status again.
                        updateStatusMessage(e.getMessageKey(), e.getParameters());
                        logger.error("Error: " + e.getMessage() + " Key: " + e.getMessageKey() + ", params: " + e.getParameters(), e);
                        logger.debug("sleeping " + WAIT_AFTER_ERROR + " msec after error");
                        // The pause keeps a failing server or a disabled device from being retried
                        // in a tight loop.
                        Thread.sleep(WAIT_AFTER_ERROR);
                    } finally {
                        // Removes this pass's syslog appender; the next pass adds a new one if the
                        // setting is still present.
                        sessionResources.release();
                    }
                }
            } catch (Throwable t) {
                // Any throwable, including the InterruptedException used to stop the thread, ends
                // the loop and is logged here.
                logger.error("Unexpected error in appInstance.run session run() - version: " + VERSION + ": " + t.getMessage(), t);
            } finally {
                // Gives back the timer, job tracker, authentication services and registrations,
                // and the file appender.
                appResources.release();
            }

            logger.debug("appInstance.run end");
        }

        /**
         * Reports the name and version together.
         */
        public String getApplicationName() {
            return APP_NAME + " " + VERSION;
        }

        /**
         * Read together with getStatusMessageParams to build the status text; the two calls are
         * separate, so the pair can change between them.
         */
        public synchronized String getStatusMessageKey() {
            return _statusMessageKey;
        }

        public synchronized Object[] getStatusMessageParams() {
            return _statusMessageParams;
        }

        /**
         * Logs only when the count changes.
         */
        public synchronized void setJobCount(int jobCount) {
            if (jobCount != _jobCount) {
                logger.debug("updateJobCount: " + jobCount);
                _jobCount = jobCount;
            }
        }

        /**
         * Any positive job count counts as busy; zero and negative counts do not.
         */
        public synchronized boolean isBusyPrinting() {
            if (_jobCount > 0) {
                return true;
            }
            return false;
        }

        public synchronized int getJobCountTimeoutSecs() {
            return _jobCountTimeoutSecs;
        }

        /**
         * May return null before the first session is built, and a released session between
         * passes.
         */
        public synchronized DeviceSession getMostRecentDeviceSession() {
            return _mostRecentDeviceSession;
        }

        /**
         * One server session built for one pass of the run loop. Its settings are fixed at
         * construction, while login, card swipe and transaction state change under this object's
         * monitor. run blocks, sending status to the server, until release marks it invalid.
         */
        class DeviceSessionImpl implements DeviceSession {

            private final ServerConnection _connection;
            /**
             * Config stamp the server reported when the session was built; a different stamp in a
             * later status reply ends the session.
             */
            private final String _configUpdate; // from server
            private final int _idleTimeoutSecs;

            /**
             * Whether copying, scanning and faxing are charged, taken from the server's
             * device-function list; isTracking and the cost model lookups use them.
             */
            private final boolean _trackCopying;
            private final boolean _trackScanning;
            private final boolean _trackFaxing;
            private final boolean _isReleaseStation;

            private final List<String> _authModes;
            private final boolean _authIdWithPin;
            private final boolean _authMaskId;
            /**
             * Auto-login user name as sent by the server, may be null.
             */
            private final String _authAutoUsername; // from server

            private final DecimalFormat _balanceFormat;
            private final LookAndFeel _lookAndFeel;
            private final String _localeOverride;
            private final boolean _showAccountConfirmation;
            private final boolean _showReleaseOnLogin;
            private final String _selectFunctionAfterLogin;
            private final boolean _personalizedEmailSender;
            private final boolean _lockedEmailSender;
            private final boolean _personalizedEmailDestination;
            /**
             * When true, a user or account may hold several open transactions, so new ones are not
             * entered in the restricted maps.
             */
            private final boolean _restrictedMultipleTxn;

            /**
             * Cleared once by release and never set back; the run loops and TxnWrapperImpl.acquire
             * check it.
             */
            private boolean _valid = true;
            /**
             * Sent with every status update, as an empty string while null.
             */
            private String _statusText;

            private String _loggedInUsername;
            private String _loggedInPassword;
            private String _loggedInEmailAddress;
            private String _loggedInCardNo;
            private String _swipedCardNo;
            private String _loginTarget;
            /**
             * At most one open limited-credit transaction per user or shared account unless
             * multiple logins are allowed; startTxn refuses while an entry exists, and commit or
             * cancel removes it.
             */
            private final Map<String, TxnWrapper> _restrictedUserTxns = new HashMap<String, TxnWrapper>();
            private final Map<SharedAccount, TxnWrapper> _restrictedAccountTxns = new HashMap<SharedAccount, TxnWrapper>();

            /**
             * Transaction of the logged-in user; released and set to null by clearLogin.
             */
            private TxnWrapperImpl _currentTxn;
            /**
             * Last transaction started, served by getLastTxn for 24 hours after _lastTxnTime.
             */
            private TxnWrapperImpl _lastTxn;
            private long _lastTxnTime;

            private DeviceSessionImpl(ServerConnection connection, String configUpdate, int idleTimeoutSecs,
                                      boolean trackCopying, boolean trackScanning, boolean trackFaxing, boolean isReleaseStation,
                                      List<String> authModes, boolean authIdWithPin, boolean authMaskId, String authAutoUsername,
                                      LookAndFeel lookAndFeel, DecimalFormat balanceFormat, final String localeOverride,
                                      boolean showAccountConfirmation, boolean showReleaseOnLogin, String selectFunctionAfterLogin,
                                      boolean personalizedEmailSender, boolean lockedEmailSender, boolean personalizedEmailDestination, boolean restrictedMultipleTxn) {
                _connection = connection;
                _configUpdate = configUpdate;
                _idleTimeoutSecs = idleTimeoutSecs;

                _trackCopying = trackCopying;
                _trackScanning = trackScanning;
                _trackFaxing = trackFaxing;
                _isReleaseStation = isReleaseStation;

                _authModes = authModes;
                _authIdWithPin = authIdWithPin;
                _authMaskId = authMaskId;
                _authAutoUsername = authAutoUsername;
                _lookAndFeel = lookAndFeel;
                _balanceFormat = balanceFormat;
                _localeOverride = localeOverride;
                _showAccountConfirmation = showAccountConfirmation;
                _showReleaseOnLogin = showReleaseOnLogin;
                _selectFunctionAfterLogin = selectFunctionAfterLogin;
                _personalizedEmailSender = personalizedEmailSender;
                _lockedEmailSender = lockedEmailSender;
                _personalizedEmailDestination = personalizedEmailDestination;
                _restrictedMultipleTxn = restrictedMultipleTxn;
            }

            /**
             * Posts a "logout" event to the login provider through the event manager, then cancels
             * any pending logout task; the task reference is left set, and resetLogoutTimer
             * replaces it later.
             */
            private void dispatchLogout() {
                // forward the logout to the login provider
                Resources resources = new Resources();
                try {
                    EventManager eventManager = resources.add(new OsgiResource<net.xoaframework.ui.local.definition.eventmanager.EventManager>(_bundleContext, net.xoaframework.ui.local.definition.eventmanager.EventManager.class));
                    // A false result is only logged; the rest of the logout still runs.
                    boolean success = eventManager.getEventProcessor().processEvent("loginProvider", "logout", "");
                    if (success) {
                        logger.debug("dispatched logout to client");
                    } else {
                        logger.warn("*** could not dispatch logout to client");
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                } finally {
                    resources.release();
                }

                // cancel the log out timer
                synchronized (ApplicationInstanceImpl.this) {
                    // Locks the application instance, not the session, because _logoutTask belongs
                    // to it.
                    if (_logoutTask != null) {
                        _logoutTask.cancel();
                    }
                }
            }

            /**
             * Handles ID reader events: only the data-received topic is acted on, string data
             * becomes a card swipe through updateSwipedCardNo, and byte array data is only logged.
             */
            private EventHandler createCardListener() {
                return new EventHandler() {
                    public void handleEvent(Event event) {
                        // Every event property is listed only when debug logging is on, so the
                        // loop costs nothing otherwise.
                        if (logger.isDebugEnabled()) {
                            logger.debug("id reader event: " + event);
                            StringBuilder sb = new StringBuilder();
                            for (String propName : event.getPropertyNames()) {
                                sb.append(" --" + propName + "=" + event.getProperty(propName));
                            }
                            logger.debug(sb.toString());
                        }
                        // id reader event topic is similar to: system/idreader/IdReaderEvent/IdReaderDataReceiveEv
                        String expectedTopic = "system/idreader/IdReaderEvent/" + IdReaderEventType.IdReaderDataReceiveEv;
                        // Built from the enum name, so the topic matches only the data-received
                        // event, not other reader events under the same prefix.
                        if (event.getTopic().equals(expectedTopic)) {
                            IdReaderDataType dataType = (IdReaderDataType) event.getProperty("idReaderDataType");
                            if (dataType == IdReaderDataType.String) {
                                String data = (String) event.getProperty("idReaderData");
                                logger.info("id reader data received: " + data);
                                updateSwipedCardNo(data);
                            } else if (dataType == IdReaderDataType.ByteArray) {
                                byte data[] = (byte[]) event.getProperty("idReaderData");
                                // Logged as hexadecimal padded to at least 40 digits; this data
                                // never starts a login.
                                logger.info("id reader data received: " + String.format("%040x", new BigInteger(data)));
                            } else {
                                logger.warn("Unsupported ID data type: " + dataType + " data: " + event.getProperty("idReaderData"));
                            }
                        }
                    }
                };
            }

            /**
             * Fills in the device's scan-to-email app configuration for the current user: the "to"
             * address when destinations are personalized, sender editability from the locked flag
             * and use of the default sender from the personalized flag. Any exception is logged
             * and the login goes on.
             */
            private void updateScanEmailAddress() {
                try {
                    XOAPluginContext ctx = new XOAPluginContext(_bundleContext);
                    ServiceSelector<XOAAppContainer> serviceSelector = new ServiceSelector<XOAAppContainer>(XOAAppContainer.class);
                    // With no usage returned, the container stays null and the method returns
                    // after logging.
                    ServiceUsage<XOAAppContainer> usage = ctx.getServiceUsage(serviceSelector);
                    XOAAppContainer applicationContainer = null;
                    if (usage != null) {
                        // Only the first matching container is used; the usage is released at once
                        // while the reference is kept for the loop below.
                        applicationContainer = usage.getServices()[0];
                        usage.releaseServices();
                    }
                    if (applicationContainer == null) {
                        logger.debug("XOAAppContainer could not be found. Cannot populate email address");
                        return;
                    } else {
                        try {
                            List<Application> apps = applicationContainer.getAllApplications();
                            for (Application app : apps) {
                                logger.debug("app name=" + app.getMetaInfo(EAppKey.NAME));
                                List<AppConfiguration> configurations = app.getConfigurations();
                                if (configurations != null) {
                                    for (AppConfiguration config : configurations) {
                                        logger.debug("-- config=" + config.getDescriptor().name);
                                        // The descriptor name is matched ignoring case; other
                                        // configurations are only logged.
                                        if ("ScanToEmailAddress".equalsIgnoreCase(config.getDescriptor().name)) {
                                            // After clearLogin the email address is null, so the
                                            // "to" field is set to null for the next user.
                                            if (_personalizedEmailDestination) {
                                                config.put("to", _loggedInEmailAddress);
                                            }
                                            // A locked sender makes the field not editable.
                                            config.put("from_editable", !_lockedEmailSender);
                                            config.put("from_usedefaultsetting", _personalizedEmailSender);
                                        }
                                    }
                                }
                            }
                        } catch (NoSuchMethodError e) {
                            // getAllApplications is not available before XOA 1.16
                            logger.warn("pre-1.16 XOA -- no email address prepopulation");
                        }
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                }
            }

            /**
             * Registers the config event handler and card listener, sets up the card reader, sends
             * an initial status, then waits in periods until release; the finally removes the
             * handlers and logs out the device UI whether the session ended normally or by an
             * exception.
             */
            private void run() throws InterruptedException, ClientException {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                Resources runSessionResources = new Resources();
                try {
                    // A configuration notification naming this bundle releases the session, so the
                    // run loop rebuilds it with the new settings.
                    runSessionResources.add(new OsgiEventHandler(_bundleContext, "system/configuration/NotificationEvent/*", new EventHandler() {
                        public void handleEvent(Event event) {
                            String bundleId = (String) event.getProperty("bundleID");
                            String ourBundleId = String.valueOf(_bundleContext.getBundle().getSymbolicName());
                            logger.debug("configuration event: " + bundleId + " our bundle id: " + ourBundleId);
                            // Compares against the bundle's symbolic name, which String.valueOf
                            // makes non-null.
                            if (ourBundleId.equals(bundleId)) {
                                release();
                            }
                        }
                    }));

                    // set id reader settings
                    try {
                        IdReaderManager idReader = runSessionResources.add(new OsgiResource<net.xoaframework.idreader.IdReaderManager>(_bundleContext, net.xoaframework.idreader.IdReaderManager.class));
                        // Uses the default HID reader and decoded key codes; a failure here is
                        // logged and the session continues without a card reader.
                        idReader.setUseDefaultHIDCardReader(true);
                        idReader.setUseRawKeyCodes(false);
                    } catch (Exception e) {
                        logger.error("Unable to get card reader manager. Card reader will not work: " + e, e);
                    }
                    // The handler is registered after the reader is set up and removed with the
                    // run resources.
                    runSessionResources.add(new OsgiEventHandler(_bundleContext, "system/idreader/IdReaderEvent/*", createCardListener()));

                    // Reports whether anyone is logged in and the current status text; the
                    // server's reply is its config stamp.
                    class SendStatus {
                        void run() throws ConnectionException, InterruptedException {
                            String newConfigUpdate = _connection.updateDeviceStatus(_loggedInUsername != null, false, _statusText == null ? "" : _statusText);
                            // A stamp different from the one this session was built with ends the
                            // session so the run loop fetches the new configuration; for example
                            // built with "A", replied "B" gives release.
                            if (!newConfigUpdate.equals(_configUpdate)) {
                                logger.debug("New config update from server.");
                                release();
                            }
                        }
                    }
                    new SendStatus().run();

                    // wait gives up the monitor while sleeping, so the synchronized setters can
                    // run between updates, but SendStatus runs while holding it, so those setters
                    // block during the server call.
                    synchronized (this) {
                        // refresh the locale and send the status periodically until the session ends
                        for (int j = 0; j < FAST_UPDATE_PERIOD_COUNT && _valid; j++) {
                            setLocaleOverride(_localeOverride);
                            // wait(0) would wait with no time limit, so max(1, ...) keeps a
                            // timeout; release's notifyAll ends the wait early and the loop
                            // rechecks _valid.
                            wait(Math.max(1, IDLE_UPDATE_PERIOD_FAST));
                            new SendStatus().run();
                        }
                        // After the first 60 fast periods, 30 minutes, updates drop to every 4
                        // minutes for the rest of the session.
                        while (_valid) {
                            setLocaleOverride(_localeOverride);
                            wait(Math.max(1, IDLE_UPDATE_PERIOD_SLOW));
                            new SendStatus().run();
                        }
                    }
                } finally {
                    // Handlers are removed before the logout is dispatched so no late card event
                    // can start a new login on a dead session.
                    runSessionResources.release();
                    // forward the logout to the login provider
                    dispatchLogout();
                }
                logger.debug("deviceSession.run end");
            }

            /**
             * Marks the session as finished and wakes the waits in run; called by config events, a
             * changed config stamp, server failures in withServerConnection and the run loop's
             * finally.
             */
            private synchronized void release() {
                _valid = false;
                notifyAll();
            }

            private boolean isTrackCopying() {
                return _trackCopying;
            }

            private boolean isTrackScanning() {
                return _trackScanning;
            }

            private boolean isTrackFaxing() {
                return _trackFaxing;
            }

            private int getIdleTimeoutSecs() {
                return _idleTimeoutSecs;
            }

            private boolean isRestrictedMultipleTxn() {
                return _restrictedMultipleTxn;
            }

            /**
             * Job types other than copy, scan and fax are never tracked.
             */
            public boolean isTracking(JobType jobType) {
                switch (jobType) {
                    case COPY:
                        return isTrackCopying();
                    case SCAN:
                        return isTrackScanning();
                    case FAX:
                        return isTrackFaxing();
                    default:
                        return false;
                }
            }

            public DecimalFormat getBalanceFormat() {
                return _balanceFormat;
            }

            public LookAndFeel getLookAndFeel() {
                return _lookAndFeel;
            }

            /**
             * True when at least one of copying, scanning or faxing is tracked.
             */
            public boolean isCopier() {
                if ((!isTrackCopying()) && (!isTrackScanning()) && (!isTrackFaxing())) {
                    return false;
                }
                return true;
            }

            public boolean isReleaseStation() {
                return _isReleaseStation;
            }

            public List<String> getAuthModes() {
                return _authModes;
            }

            public boolean isAuthIdWithPin() {
                return _authIdWithPin;
            }

            public boolean isAuthMaskId() {
                return _authMaskId;
            }

            public String getAuthAutoUsername() {
                return _authAutoUsername;
            }

            public boolean isShowAccountConfirmation() {
                return _showAccountConfirmation;
            }

            public boolean isShowReleaseOnLogin() {
                return _showReleaseOnLogin;
            }

            /**
             * Runs a server call on the session's connection while holding the session monitor, so
             * calls from different threads never overlap. Interruption and connection failures
             * both release the session so the run loop reconnects; the interrupt is rethrown
             * wrapped in ClientException, and other exceptions pass through unchanged.
             */
            public synchronized void withServerConnection(ServerRunnable serverRunnable) throws ClientException {
                try {
                    // Callers must not keep the connection after run returns, since it is closed
                    // when the session's pass ends.
                    serverRunnable.run(_connection);
                } catch (InterruptedException e) {
                    release();  // signal session end
                    throw new ClientException(e.getMessage(), e);
                } catch (ConnectionException e) {
                    release();  // signal session end
                    throw e;
                }
            }

            /**
             * Stored only; the server sees the new text with the next status update, up to 30
             * seconds or 4 minutes later.
             */
            public synchronized void setStatus(String statusText) {
                logger.debug("updateStatus: " + statusText);
                _statusText = statusText;
            }

            /**
             * Records a new login and updates the scan-to-email settings for it; a null username
             * is refused, and an earlier login is cleared first, which also releases that user's
             * current transaction.
             */
            public synchronized void updateLoggedInUser(String username, String password, String cardNo, String emailAddress) {
                if (username == null) {
                    logger.error("username==null, use clearLogin() instead");
                    return;
                }
                if (_loggedInUsername != null) {
                    clearLogin();
                }
                // The password shows as "[hidden]" only when it is not blank; a blank or null
                // value is logged as it is.
                logger.debug("updateLoggedInUser: username=" + username + ", password=" + (StringUtils.isNotBlank(password) ? "[hidden]" : password) + ", emailAddress=" + emailAddress + ", cardNo=" + cardNo);
                _loggedInUsername = username;
                _loggedInPassword = password;
                _loggedInCardNo = cardNo;
                _loggedInEmailAddress = emailAddress;
                updateScanEmailAddress();
            }

            /**
             * Clears the login fields and resets the scan-to-email configuration, then releases
             * the current transaction so it commits once its jobs finish; the swiped card number
             * and login target are left as they are.
             */
            public synchronized void clearLogin() {
                _loggedInUsername = null;
                _loggedInPassword = null;
                _loggedInCardNo = null;
                _loggedInEmailAddress = null;
                updateScanEmailAddress();
                logger.debug("login cleared");
                if (_currentTxn != null) {
                    // does not report exceptions
                    _currentTxn.release();
                    _currentTxn = null;
                }
                logger.debug("current txn: null");
            }

            public synchronized String getLoggedInUsername() {
                return _loggedInUsername;
            }

            public synchronized String getLoggedInPassword() {
                return _loggedInPassword;
            }

            public synchronized String getLoggedInCardNo() {
                return _loggedInCardNo;
            }

            public synchronized String getSwipedCardNo() {
                return _swipedCardNo;
            }

            public synchronized String getLoginTarget() {
                List<String> OOB_APP_TARGETS = Arrays.asList(new String[] { "HOME", "COPY", "SCANTOEMAIL", "SCANTOSERVER", "SCANTOPC", "FAX" });
                String function = StringUtils.trimToEmpty(_selectFunctionAfterLogin).toUpperCase();
                return "DEFAULT".equals(function) ? (StringUtils.isBlank(_loginTarget) ? "APP://HOME" : _loginTarget) :
                        "RELEASE".equals(function) ? "/papercut/printReleaseApp.xoa" :
                        OOB_APP_TARGETS.contains(function) ? "APP://" + function :
                        "APP://HOME";
            }

            /**
             * Handles a card read: ignored unless "CARD" is an allowed auth mode, treated as a
             * logout when someone is logged in, and otherwise stored, sent to the login provider
             * as a "cardSwiped" event and cleared again one second later.
             */
            public synchronized void updateSwipedCardNo(String cardNo) {
                if (!_authModes.contains("CARD")) {
                    logger.debug("card authentication not enabled, ignore card. Auth modes: " + _authModes);
                    return;
                }
                // A swipe while logged in logs the user out and is not used as a new login.
                if (StringUtils.isNotBlank(_loggedInUsername)) {
                    logger.debug("User already logged in, logging out. User: " + _loggedInUsername);
                    dispatchLogout();
                    return;
                }
                // Set before the event is posted so the login provider can read it back through
                // getSwipedCardNo.
                _swipedCardNo = cardNo;

                // notify the login provider
                Resources resources = new Resources();
                try {
                    EventManager eventManager = resources.add(new OsgiResource<net.xoaframework.ui.local.definition.eventmanager.EventManager>(_bundleContext, net.xoaframework.ui.local.definition.eventmanager.EventManager.class));
                    @SuppressWarnings("unused")
                    boolean success = eventManager.getEventProcessor().processEvent("loginProvider", "cardSwiped", _swipedCardNo);
                } catch (Exception e) {
                    logger.error(e, e);
                } finally {
                    resources.release();
                }

                // clear the swiped card number after a short delay
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The number stays readable for one second; the clearing runs on its
                            // own thread and takes the session monitor only for the assignment.
                            Thread.sleep(1000);
                            logger.debug("clear swiped card number: " + _swipedCardNo);
                            synchronized (DeviceSessionImpl.this) {
                                _swipedCardNo = null;
                            }
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }, "update swiped card no.").start();
            }

            /**
             * Restarts the idle logout countdown: any pending task is cancelled and a new one
             * scheduled for the idle timeout, e.g. 60 seconds gives 60,000 ms; when it fires it
             * logs out only if no current transaction exists.
             */
            public void resetLogoutTimer() {
                synchronized (ApplicationInstanceImpl.this) {
                    // A cancelled task never runs, so only the latest reset can log the user out.
                    if (_logoutTask != null) {
                        _logoutTask.cancel();
                    }
                    final Date resetTime = new Date();
                    if (logger.isDebugEnabled()) {
                        logger.debug("reset logout timer: " + getIdleTimeoutSecs() + " secs at " + resetTime);
                    }
                    _logoutTask = new TimerTask() {
                        public void run() {
                            try {
                                // this task has fired, clear the reference to it
                                synchronized (ApplicationInstanceImpl.this) {
                                    // Cleared first so a later resetLogoutTimer or stopLogoutTimer
                                    // does not cancel a task that has already fired.
                                    _logoutTask = null;
                                }
                                logger.debug("Logout timer fired.  Was set at: " + resetTime);

                                // With a current transaction the logout is skipped and nothing is
                                // rescheduled; the user stays logged in until the timer is reset
                                // again.
                                if (getCurrentTxn() == null) {
                                    dispatchLogout();
                                } else {
                                    logger.debug("current txn, not logging out");
                                }
                            } catch (Throwable t) {
                                logger.error("Error occurred handling logout timer: " + t.getMessage(), t);
                            }
                        }
                    };
                    // Scheduled on the application's shared timer, which is cancelled when the
                    // application resources are released.
                    _timer.schedule(_logoutTask, getIdleTimeoutSecs() * 1000);
                }
            }

            @Override
            public synchronized void setLoginTarget(String target) {
                logger.debug("setting login target=" + target);
                _loginTarget = target;
            }

            /**
             * Starts a transaction for the logged-in user, charged to the user when personal or to
             * the shared account otherwise. It returns null in two cases, telling them apart
             * through restrictedRef: false when the new transaction has no credit for any job
             * type, true when an open restricted transaction already exists for that user or
             * account.
             */
            public synchronized TxnWrapper startTxn(final boolean personal, final SharedAccount account, final BooleanReference restrictedRef) throws ClientException {
                if (_currentTxn != null) {
                    // would mean we tried to start two new jobs without the first one succeeding
                    logger.error("existing current txn");
                }

                final String username = _loggedInUsername;

                logger.debug("selected account: " + (personal ? username : (account == null ? "[no account]" : account.toString())));

                // Personal transactions are looked up by username, shared account ones by account
                // object.
                final TxnWrapperImpl existingTxn = personal ? (TxnWrapperImpl) _restrictedUserTxns.get(username) : (TxnWrapperImpl) _restrictedAccountTxns.get(account);
                // With no restricted entry a new server transaction is begun, which also fetches
                // the cost models used by the credit check below.
                if (existingTxn == null) {
                    // start new transaction
                    TxnWrapperImpl newTxn = new TxnWrapperImpl(username, account);
                    // Credit is refused only when copy, scan and fax all lack it; having credit
                    // for any one of them is enough to proceed.
                    if (!newTxn.hasCreditForMore(JobType.COPY) && !newTxn.hasCreditForMore(JobType.SCAN) && !newTxn.hasCreditForMore(JobType.FAX)) {
                        logger.debug("not enough credit");
                        newTxn.cancel();
                        if (restrictedRef != null) {
                            restrictedRef.value = false;
                        }
                        return null;
                    }

                    // The new transaction becomes both current and last, and its start time begins
                    // the 24 hour window of getLastTxn.
                    _lastTxn = newTxn;
                    _currentTxn = newTxn;
                    _lastTxnTime = System.currentTimeMillis();
                    logger.debug("new current txn: " + _currentTxn);
                    return newTxn;
                }

                // if restricted, set to true
                if (logger.isDebugEnabled()) {
                    logger.debug("existing txn: " + existingTxn);
                }

                // restrictedRef is optional; callers that pass null get only the null result.
                if (restrictedRef != null) {
                    restrictedRef.value = true;
                }
                return null;
            }

            public synchronized TxnWrapper getCurrentTxn() {
                return _currentTxn;
            }

            /**
             * 1000L * 60 * 60 * 24 is 86,400,000 ms; before any transaction _lastTxnTime is 0, so
             * the difference is far above that and null is returned.
             */
            public synchronized TxnWrapper getLastTxn() {
                // only returned for a limited time
                return System.currentTimeMillis() - _lastTxnTime > 1000L * 60 * 60 * 24 ? null : _lastTxn;
            }

            public synchronized void setUserMessage(String userMessage) {
                // not supported
            }

            /**
             * One server device transaction and the page counts charged to it. Pages are counted
             * per job id while jobs run, moved into _jobDetails when a job completes, written to
             * numbered slot files by a background thread, and sent to the server once the wrapper
             * is detached and no jobs remain pending. All mutating methods lock this object.
             */
            class TxnWrapperImpl implements TxnWrapper {
                final String _username;
                final SharedAccount _account;

                /**
                 * Server transaction and the cost models, fixed at construction; a cost model is
                 * null when its function is not tracked.
                 */
                final transient DeviceTransactionDetails _txn;
                final transient Map<PriceLine, Double> _copyCostModel;
                final transient ScanCostModel _scanCostModel;
                final transient FaxCostModel _faxCostModel;
                final transient Thread _persistenceThread;

                /**
                 * Pages of jobs still running, keyed by job id; an entry leaves the map when its
                 * job completes, so an empty map means nothing is pending.
                 */
                final transient Map<String, Map<PriceLine, Integer>> _copyPages = new HashMap<String, Map<PriceLine, Integer>>();  // jobId -> priceline -> pages
                final transient Map<String, Integer> _scanPages = new HashMap<String, Integer>();  // jobId -> pages
                final transient Map<String, Integer> _faxPages = new HashMap<String, Integer>();  // jobId -> pages

                /**
                 * Details of completed jobs, sent as the transaction's content when it commits.
                 */
                final transient JobDetails _jobDetails = new JobDetails();

                /**
                 * Set by every page change and job completion, cleared by the persistence thread
                 * after it writes a snapshot.
                 */
                transient boolean _isDirty;
                /**
                 * True while this wrapper is the session's current transaction; release clears it,
                 * and wrappers made by acquire start detached.
                 */
                transient boolean _attached;
                /**
                 * Set by commit or cancel so the server transaction is completed at most once.
                 */
                transient boolean _committed;

                /**
                 * Session code uses this constructor, so its transactions start attached to the
                 * login.
                 */
                TxnWrapperImpl(final String username, SharedAccount account) throws ClientException {
                    this(username, account, true);
                }

                /**
                 * Begins the server transaction and fetches cost models through the session
                 * connection, enters itself in the restricted maps when needed and starts its
                 * persistence thread; a server failure throws before the thread or the slot
                 * exists.
                 */
                private TxnWrapperImpl(final String username, SharedAccount account, boolean attached) throws ClientException {
                    _attached = attached;
                    _username = username;
                    _account = account;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Create new txn for user: " + username + ", account: " + account + ", attached: " + attached);
                    }

                    // Holder for values the anonymous ServerRunnable produces, since it cannot
                    // assign this object's final fields; they are copied out once the call
                    // returns.
                    class CopierTransactionDetailsRef {
                        DeviceTransactionDetails txn;
                        Map<PriceLine, Double> copyCostModel;
                        ScanCostModel scanCostModel;
                        FaxCostModel faxCostModel;
                    }
                    final CopierTransactionDetailsRef txnRef = new CopierTransactionDetailsRef();
                    withServerConnection(new ServerRunnable() {
                        public void run(ServerConnection connection) throws ConnectionException, InterruptedException {
                            // A personal transaction passes a null shared account id.
                            txnRef.txn = connection.beginDeviceTransaction(_username, _account == null ? null : _account.sharedAccountId);
                            // Price lines are built for the four listed paper sizes, and copy
                            // costs are fetched for those combinations.
                            Collection<PriceLine> priceLines = DeviceUtils.buildPriceLineCombinations(new Vector<String>() {{
                                add("A4");
                                add("A3");
                                add("LETTER");
                                add("TABLOID");
                            }}, false, false);
                            // Only tracked functions get a cost model; the others stay null when
                            // credit is worked out.
                            if (isTrackCopying()) {
                                txnRef.copyCostModel = connection.calculateCopierPageCosts(_username, priceLines);
                            }
                            if (isTrackScanning()) {
                                txnRef.scanCostModel = connection.getScanCostModel(_username);
                            }
                            if (isTrackFaxing()) {
                                txnRef.faxCostModel = connection.getFaxCostModel(_username);
                            }
                        }
                    });
                    _txn = txnRef.txn;
                    _copyCostModel = txnRef.copyCostModel;
                    _scanCostModel = txnRef.scanCostModel;
                    _faxCostModel = txnRef.faxCostModel;

                    // track restricted txns unless multiple logins are allowed or the txn is unrestricted
                    if (!isRestrictedMultipleTxn() && !isUnrestricted()) {
                        // Limited-credit transactions are entered under the username when personal
                        // and under the account otherwise; an entry replaces any earlier one,
                        // including when acquire creates a detached wrapper for the same user.
                        if (_account == null) {
                            _restrictedUserTxns.put(username, this);
                        } else {
                            _restrictedAccountTxns.put(account, this);
                        }
                    }

                    // The slot is taken under the application instance's lock so two transactions
                    // started at once get different counter values; e.g. counter 22 gives slot 2
                    // and files "2.txn" and "2.txn-backup".
                    final int txnCounter;
                    synchronized (ApplicationInstanceImpl.this) {
                        txnCounter = _txnCounter++ % TXN_MAX_CONCURRENT;
                    }
                    // Every TXN_PERSIST_INTERVAL the thread writes a snapshot when the transaction
                    // is dirty; it stops when commit or cancel interrupts it and then deletes both
                    // files, so only an unfinished transaction leaves files for commitPendingTxns.
                    _persistenceThread = new Thread(new Runnable() {
                        public void run() {
                            File txnFile = new File(getFileStorageRoot(), String.valueOf(txnCounter) + TXN_FILE_SUFFIX);
                            File txnBackupFile = new File(getFileStorageRoot(), String.valueOf(txnCounter) + TXN_BACKUP_SUFFIX);
                            try {
                                while (!Thread.interrupted()) {
                                    // Writing under the transaction's lock means page counts
                                    // cannot change part way through a snapshot.
                                    synchronized (TxnWrapperImpl.this) {
                                        try {
                                            if (_isDirty) {
                                                logger.debug("txn file: " + txnFile.toString());
                                                // The previous snapshot becomes the backup before
                                                // the new file is written, so an interrupted write
                                                // still leaves one complete older snapshot.
                                                txnBackupFile.delete();
                                                txnFile.renameTo(txnBackupFile);
                                                txnFile.createNewFile();
                                                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(txnFile));
                                                try {
                                                    // write txn Id
                                                    out.writeUTF(_txn.transactionId);
                                                    // write copy details
                                                    for (Map<PriceLine, Integer> job : _copyPages.values()) {
                                                        // Pending jobs are written next to completed ones,
                                                        // so a restart charges every page counted so far,
                                                        // not just finished jobs.
                                                        for (Map.Entry<PriceLine, Integer> entry : job.entrySet()) {
                                                            CopyDetails copyDetails = new CopyDetails(entry.getKey(), entry.getValue());
                                                            logger.debug("writing copy details: " + copyDetails.toString());
                                                            out.writeObject(copyDetails);
                                                        }
                                                    }
                                                    for (CopyDetails copyDetails : _jobDetails.getCopies()) {
                                                        logger.debug("writing copy details: " + copyDetails.toString());
                                                        out.writeObject(copyDetails);
                                                    }
                                                    // write scan details
                                                    for (Integer pages : _scanPages.values()) {
                                                        logger.debug("writing scan pages: " + pages);
                                                        // Pending scan and fax pages are written without
                                                        // their job ids, as empty strings.
                                                        out.writeObject(new ScanJobDetails("", pages));
                                                    }
                                                    for (ScanJobDetails scanDetails : _jobDetails.getScans()) {
                                                        logger.debug("writing scan details: " + scanDetails.toString());
                                                        out.writeObject(scanDetails);
                                                    }
                                                    // write fax details
                                                    for (Integer pages : _faxPages.values()) {
                                                        logger.debug("writing fax pages: " + pages);
                                                        out.writeObject(new FaxJobDetails("", pages));
                                                    }
                                                    for (FaxJobDetails faxDetails : _jobDetails.getFaxes()) {
                                                        logger.debug("writing fax details: " + faxDetails.toString());
                                                        out.writeObject(faxDetails);
                                                    }
                                                } finally {
                                                    out.flush();
                                                    out.close();
                                                }
                                                // Cleared only after a full write; an IOException
                                                // leaves it set so the next wake-up tries again.
                                                _isDirty = false;
                                            }
                                        } catch (IOException e) {
                                            // Write errors are only logged; the thread keeps
                                            // running and retries while still dirty.
                                            logger.error(e, e);
                                        }
                                    }
                                    // interruptable sleep
                                    Thread.sleep(TXN_PERSIST_INTERVAL);
                                }
                            } catch (InterruptedException e) {
                                // ignore
                            }
                            // Reached only after interruption, i.e. after commit or cancel, and
                            // deletes the transaction's primary file.
                            logger.debug("deleting txn file: " + txnFile.toString());
                            txnFile.delete();
                            // if we're deleting the primary, delete the backup as well
                            logger.debug("deleting backup file: " + txnBackupFile.toString());
                            // The backup holds older data for the same transaction, so it must go
                            // as well or a restart would charge it again.
                            txnBackupFile.delete();
                        }
                    }, "txn persistence: " + txnCounter);
                    _persistenceThread.start();
                }

                /**
                 * Completes the server transaction with no job details, removes its restricted
                 * entry and stops persistence; a second call does nothing. If the server call
                 * throws, _committed stays false and the files stay on disk.
                 */
                private synchronized void cancel() throws ClientException {
                    logger.debug("canceling txn: " + toString());
                    if (_committed) {
                        logger.debug("[txn already canceled/committed]");
                    } else {
                        withServerConnection(new ServerRunnable() {
                            public void run(ServerConnection connection) throws ConnectionException, InterruptedException {
                                // An empty JobDetails means nothing is charged for a cancelled
                                // transaction.
                                connection.completeDeviceTransaction(_txn.transactionId, -1, new JobDetails(), "", null);
                                if (_account == null) {
                                    _restrictedUserTxns.remove(_username);
                                } else {
                                    _restrictedAccountTxns.remove(_account);
                                }
                            }
                        });
                        // Set only after the server call succeeds.
                        _committed = true;
                        _persistenceThread.interrupt();
                    }
                }

                /**
                 * Commits on a new thread so completeJob and release, which hold this object's
                 * lock, do not wait for the server; the thread blocks until that lock is free.
                 */
                private void asyncTentativeCommit() {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                syncTentativeCommit();
                            } catch (ClientException e) {
                                logger.error("error committing txn", e);
                            }
                        }
                    }, "PaperCut: txn commit: " + _txn.transactionId).start();
                }

                /**
                 * Pending means any job still has pages counted in one of the three maps.
                 */
                private boolean hasPendingJobs() {
                    if ((_copyPages.size() + _scanPages.size() + _faxPages.size()) > 0) return true;
                    return false;
                }


                /**
                 * Commits only when no job is pending and the wrapper is detached; otherwise
                 * nothing happens and a later completeJob or release tries again. For example, a
                 * user logs out with copy job "J1" running, so release does not commit;
                 * completeCopyJob for "J1" empties the map and commits.
                 */
                private synchronized void syncTentativeCommit() throws ClientException {
                    logger.debug("syncTentativeCommit - has pending: " + hasPendingJobs() + ", attached: " + _attached);
                    // Both conditions are needed: an attached transaction may still get new jobs,
                    // and a pending job still has pages to add.
                    if (!hasPendingJobs() && !_attached) {
                        logger.debug("committing txn: " + this);
                        if (_committed) {
                            logger.debug("[txn already canceled/committed]");
                        } else {
                            withServerConnection(new ServerRunnable() {
                                public void run(ServerConnection connection) throws ConnectionException, InterruptedException {
                                    connection.completeDeviceTransaction(_txn.transactionId, -1, _jobDetails, "", null);
                                    if (_account == null) {
                                        _restrictedUserTxns.remove(_username);
                                    } else {
                                        _restrictedAccountTxns.remove(_account);
                                    }
                                }
                            });
                            _committed = true;
                            _persistenceThread.interrupt();
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Not committing txn yet: " + this);
                        }
                    }
                }

                /**
                 * Returns this wrapper while attached, or a new detached transaction for the same
                 * user or account once it has been released, and null when the session is invalid
                 * or the new transaction fails. A detached wrapper is never released, so its
                 * commit is triggered only by its jobs completing.
                 */
                public synchronized TxnWrapper acquire() {
                    if (_valid) {
                        try {
                            if (logger.isDebugEnabled()) {
                                if (!_attached) {
                                    logger.debug("Creating new txn because existing is not attached to current session: " + this);
                                }
                            }
                            // A new detached wrapper begins its own server transaction and takes
                            // its own slot.
                            return _attached ? this : new TxnWrapperImpl(_username, _account, false);
                        } catch (Exception e) {
                            logger.error(e, e);
                        }
                    } else {
                        logger.warn("TxnWrapper.acquire on invalid DeviceSession");
                    }
                    return null;
                }

                /**
                 * Job types other than copy, scan and fax are ignored.
                 */
                public synchronized void completeJob(JobType job, String jobId) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Complete job: " + job + ", jobId: " + jobId + ", txn: " + this);
                    }
                    if (job.equals(JobType.COPY)) {
                        completeCopyJob(jobId);
                    } else if (job.equals(JobType.SCAN)) {
                        completeScanJob(jobId);
                    } else if (job.equals(JobType.FAX)) {
                        completeFaxJob(jobId);
                    }
                }

                /**
                 * Moves every price line count of the job into the completed details, e.g. job
                 * "J1" with 3 A4 and 1 A3 pages appends two CopyDetails; an unknown job id appends
                 * nothing.
                 */
                synchronized void completeCopyJob(final String jobId) {
                    if (_copyPages.get(jobId) != null) {
                        for (Map.Entry<PriceLine, Integer> entry : _copyPages.get(jobId).entrySet()) {
                            CopyDetails copyDetails = new CopyDetails(entry.getKey(), entry.getValue());
                            _jobDetails.appendCopyDetails(copyDetails);
                        }
                        _isDirty = true;
                    }
                    logger.debug("completeCopyJob: " + _jobDetails.toString());
                    // Removing the job is what lets hasPendingJobs become false and the commit go
                    // through.
                    _copyPages.remove(jobId);
                    logger.debug("txn copy jobs: " + _copyPages.size());
                    // Always attempted, even when the job id was unknown.
                    asyncTentativeCommit();
                }

                /**
                 * Same steps as completeCopyJob, with a single page count per job.
                 */
                synchronized void completeScanJob(final String jobId) {
                    if (_scanPages.get(jobId) != null) {
                        _jobDetails.appendScanDetails(new ScanJobDetails("", _scanPages.get(jobId)));
                        _isDirty = true;
                    }
                    logger.debug("completeScanJob: " + _jobDetails.toString());
                    _scanPages.remove(jobId);
                    logger.debug("txn scan jobs: " + _scanPages.size());
                    asyncTentativeCommit();
                }

                /**
                 * Same steps as completeScanJob, for fax pages.
                 */
                synchronized void completeFaxJob(final String jobId) {
                    if (_faxPages.get(jobId) != null) {
                        _jobDetails.appendFaxDetails(new FaxJobDetails("", _faxPages.get(jobId)));
                        _isDirty = true;
                    }
                    logger.debug("completeFaxJob: " + _jobDetails.toString());
                    _faxPages.remove(jobId);
                    logger.debug("txn fax jobs: " + _faxPages.size());
                    asyncTentativeCommit();
                }

                /**
                 * Works out credit on a copy of the completed details plus every pending page, so
                 * jobs still running count against the balance; the completed details themselves
                 * are not changed.
                 */
                private DeviceUtils.CreditRemainingResponse getCreditRemaining() {
                    JobDetails tmpDetails = new JobDetails(_jobDetails);
                    for (Map<PriceLine, Integer> job : _copyPages.values()) {
                        for (Map.Entry<PriceLine, Integer> entry : job.entrySet()) {
                            CopyDetails copyDetails = new CopyDetails(entry.getKey(), entry.getValue());
                            tmpDetails.appendCopyDetails(copyDetails);
                        }
                    }
                    for (Integer pages : _scanPages.values()) {
                        tmpDetails.appendScanDetails(new ScanJobDetails("", pages));
                    }
                    for (Integer pages : _faxPages.values()) {
                        tmpDetails.appendFaxDetails(new FaxJobDetails("", pages));
                    }
                    // Untracked functions pass null cost models.
                    return DeviceUtils.getCreditRemaining(_txn, _copyCostModel, _scanCostModel, _faxCostModel, tmpDetails);
                }

                /**
                 * Counts pending pages, so credit can run out while a job is still running.
                 */
                public synchronized boolean hasCreditForMore(JobType jobType) {
                    return getCreditRemaining().hasCreditForMore(jobType);
                }

                public synchronized boolean isCostOverrun() {
                    return getCreditRemaining().isCostOverrun();
                }

                /**
                 * A negative available credit marks an unrestricted transaction, which is never
                 * entered in the restricted maps; for example -1 is unrestricted and 0 is not.
                 */
                public synchronized boolean isUnrestricted() {
                    if (_txn.availableCredit < 0) {
                        return true;
                    }
                    return false;
                }

                /**
                 * Balance after completed and pending pages are charged.
                 */
                public synchronized double getBalance() {
                    return getCreditRemaining().getBalance();
                }

                public synchronized SharedAccount getAccount() {
                    return _account;
                }

                /**
                 * Detaches the transaction from the login and tries to commit it; clearLogin calls
                 * this when the user logs out.
                 */
                synchronized void release() {
                    _attached = false;
                    logger.debug("txn released: " + this.toString());
                    asyncTentativeCommit();
                }

                /**
                 * Adds to the running count for this job and price line, e.g. two calls adding 2
                 * A4 pages to "J1" leave 4.
                 */
                public synchronized void addCopyPages(String jobId, PriceLine priceLine, int pages) {
                    if (_copyPages.get(jobId) == null) {
                        _copyPages.put(jobId, new HashMap<PriceLine, Integer>());
                        logger.debug("txn copy jobs: " + _copyPages.size());
                    }
                    Map<PriceLine, Integer> job = _copyPages.get(jobId);
                    if (job.get(priceLine) == null) {
                        job.put(priceLine, pages);
                    } else {
                        // Adds to the existing count rather than overwriting it.
                        job.put(priceLine, job.get(priceLine) + pages);
                    }
                    _isDirty = true;
                }

                /**
                 * Subtracts from the pending count for the job and price line and marks the
                 * transaction dirty.
                 */
                public synchronized void cancelCopyPages(String jobId, PriceLine priceLine, int pages) {
                    if (_copyPages.get(jobId) == null) {
                        logger.error("cancelCopyPages: no such job");
                    }
                    Map<PriceLine, Integer> jobMap = _copyPages.get(jobId);
                    if (jobMap.get(priceLine) == null) {
                        logger.error("cancelCopyPages: no such priceline");
                    } else {
                        jobMap.put(priceLine, jobMap.get(priceLine) - pages);
                    }
                    _isDirty = true;
                }

                /**
                 * A new job starts at zero, then the pages are added.
                 */
                public synchronized void addScanPages(String jobId, int pages) {
                    if (_scanPages.get(jobId) == null) {
                        _scanPages.put(jobId, 0);
                        logger.debug("txn scan jobs: " + _scanPages.size());
                    }
                    _scanPages.put(jobId, _scanPages.get(jobId) + pages);
                    _isDirty = true;
                }

                /**
                 * Subtracts from the job's pending scan count and marks the transaction dirty.
                 */
                public synchronized void cancelScanPages(String jobId, int pages) {
                    if (_scanPages.get(jobId) == null) {
                        logger.error("cancelScanPages: no such job");
                    }
                    _scanPages.put(jobId, _scanPages.get(jobId) - pages);
                    _isDirty = true;
                }

                /**
                 * Same accumulation as addScanPages, for fax pages.
                 */
                public synchronized void addFaxPages(String jobId, int pages) {
                    if (_faxPages.get(jobId) == null) {
                        _faxPages.put(jobId, 0);
                        logger.debug("txn fax jobs: " + _faxPages.size());
                    }
                    _faxPages.put(jobId, _faxPages.get(jobId) + pages);
                    _isDirty = true;
                }

                public synchronized void cancelFaxPages(String jobId, int pages) {
                    if (_faxPages.get(jobId) == null) {
                        logger.error("cancelFaxPages: no fax job");
                    }
                    _faxPages.put(jobId, _faxPages.get(jobId) - pages);
                    _isDirty = true;
                }

                /**
                 * Summary used in debug lines: user, account, attached flag, committed marker,
                 * pending job counts and the server transaction.
                 */
                @Override
                public String toString() {
                    return "username=" + _username + ",account=" + (_account == null ? "[personal]" : _account.toString()) + ",attached=" + _attached + (_committed ? ",committed" : "") + ",copyJobs=" + _copyPages.size() + ",scanJobs=" + _scanPages.size() + ",faxJobs=" + _faxPages.size() + ",txn=" + (_txn == null ? "[no txn]" : _txn);
                }
            }

        }
    }

}
