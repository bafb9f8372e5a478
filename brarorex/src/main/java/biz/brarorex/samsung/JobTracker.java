/*
 * Meters device jobs against a per-user transaction and watches the job queue, all from one
 * long-lived OSGi component. run publishes a QuotaContextProvider. Each context it hands out picks
 * a quota session on every connect, from the job type, the user's authorities, and whether a
 * usable transaction exists for a tracked type. Admin, untracked and unknown jobs get a session
 * that always grants, as do copy and scan jobs whose authentication carries no transaction.
 * Tracked copy, scan and fax jobs with a transaction get a session that adds and cancels pages on
 * it, while a missing transaction or a setup error gets a session that always denies. Alongside
 * this, a queue observer walks each new job's graph and joblet managers, logging what it sees and
 * latching a per-job completion flag, while run sleeps until interrupted and then releases the
 * resources it gathered.
 */
package biz.brarorex.samsung;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.ServerConnection.JobType;
import biz.brarorex.extdevice.client.ServerConnection.PriceLine;
import biz.brarorex.samsung.DeviceSession.TxnWrapper;
import biz.brarorex.samsung.util.BooleanReference;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiMustHaveResource;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.OsgiServiceRegistration;
import biz.brarorex.samsung.util.Resource;
import biz.brarorex.samsung.util.Resources;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.xoaframework.dci.accountingbasics.CountableItem;
import net.xoaframework.dci.accountingbasics.CountableItemCapability;
import net.xoaframework.dci.accountingbasics.CountableItemCapabilityBase;
import net.xoaframework.dci.accountingbasics.CountableItemTemplate;
import net.xoaframework.dci.attributebasics.AttributeChangeEv;
import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.events.Observable;
import net.xoaframework.dci.events.ObservationInfo;
import net.xoaframework.dci.events.Observer;
import net.xoaframework.dci.fax.FaxSendCountImagesSent;
import net.xoaframework.dci.fax.FaxSendCountImagesSentCapability;
import net.xoaframework.dci.fax.faxmodem.FaxRemoteStationDescription;
import net.xoaframework.dci.fax.faxsending.FaxSendAttribute;
import net.xoaframework.dci.fax.faxsending.FaxSendJoblet;
import net.xoaframework.dci.jobs.active.ConnectorManager;
import net.xoaframework.dci.jobs.active.Job;
import net.xoaframework.dci.jobs.active.JobletManager;
import net.xoaframework.dci.jobs.active.JobletManagerStateChangeEv;
import net.xoaframework.dci.jobs.active.JobletStateChangeEv;
import net.xoaframework.dci.jobs.active.NodeManager;
import net.xoaframework.dci.jobs.attributes.JobletAttribute;
import net.xoaframework.dci.jobs.graph.ConnectorNode;
import net.xoaframework.dci.jobs.graph.JobGraphNode;
import net.xoaframework.dci.jobs.graph.JobletNode;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByDemand;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByPartialRequest;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationByRequest;
import net.xoaframework.dci.jobs.quotas.QuotaAllocationResult;
import net.xoaframework.dci.jobs.quotas.QuotaContext;
import net.xoaframework.dci.jobs.quotas.QuotaRequestCounts;
import net.xoaframework.dci.jobs.quotas.QuotaRequestResults;
import net.xoaframework.dci.jobs.quotas.QuotaSession;
import net.xoaframework.dci.jobs.state.JobletDoneState;
import net.xoaframework.dci.jobs.state.JobletManagerInProgressState;
import net.xoaframework.dci.print.PrintCountImpressionsPrinted;
import net.xoaframework.dci.print.PrintCountImpressionsPrintedCapability;
import net.xoaframework.dci.print.printing.PrintJoblet;
import net.xoaframework.dci.queue.Queue;
import net.xoaframework.dci.queue.QueueJobCreatedEv;
import net.xoaframework.dci.scan.scanning.ScanJoblet;
import net.xoaframework.documentcreation.composing.ComposeJoblet;
import net.xoaframework.documentcreation.storing.StoreCountImpressionsStored;
import net.xoaframework.documentcreation.storing.StoreCountImpressionsStoredCapability;
import net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicValuesTagsCreator;
import net.xoaframework.documentcreation.storing.StoredImageAccountingCharacteristicsCapability;
import net.xoaframework.ext.composer.CommonComposerAttribute;
import net.xoaframework.mfptypes.SimplePlex;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristic;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicValuesTagsCreator;
import net.xoaframework.mfptypes.images.ImageAccountingCharacteristicsCapability;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicValuesTagsCreator;
import net.xoaframework.mfptypes.images.ImageOnMediaAccountingCharacteristicsCapability;
import net.xoaframework.mfptypes.media.MediaBaseCharacteristic;
import net.xoaframework.quotas.QuotaContextProvider;
import net.xoaframework.quotas.QuotaJobType;
import net.xoaframework.quotas.QuotaManager;
import net.xoaframework.types.CommonFailureEx;
import net.xoaframework.types.UniversalSizeValue;
import net.xoaframework.types.support.DynamicEnum;
import net.xoaframework.types.support.StructuredDataType;
import net.xoaframework.types.support.ValueMap;
import net.xoaframework.types.support.ValueTag;
import net.xoaframework.ui.local.definition.eventmanager.EventManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.User;

public class JobTracker
{
    /**
     * Static, so the static helper classes GetPriceLine and DumpFields log through the same
     * category as every local and anonymous class inside run.
     */
    private static final Logger logger = Logger.getLogger(JobTracker.class);

    /**
     * Registers callback as an observer of observable. A CommonFailureEx is logged and swallowed,
     * so one object that refuses observation does not stop the caller from observing the job's
     * other nodes and joblets. The caller gets no signal of the failure; the callback is simply
     * never invoked.
     */
    void safeObserve(Observable observable, final SafeObserver callback)
    {
        try {
            observable.observe(new ObservationInfo(callback, false));
        } catch (CommonFailureEx ex) {
            logger.error(ex, ex);
        }
    }

    /**
     * Blocks for the life of the component. It obtains the required services, registers the quota
     * context provider and makes it current, subscribes to the queue, then sleeps in ten-second
     * steps forever. The only ways out are an exception during setup or an interrupt during sleep.
     * Both reach the catch below, which logs them instead of throwing to the caller, and the
     * finally block then releases everything collected in resources.
     */
    public void run(BundleContext context) throws InterruptedException
    {
        // Declare the resources used by this application
        Resources resources = new Resources();

        // Assigned exactly once below, which keeps it effectively final so the anonymous observer
        // Resource can read it in both obtainImpl and releaseImpl.
        Queue queue;
        try
        {
            logger.debug("copy tracking start");

            // Get access to the quota manager
            final QuotaManager quotaMgr = resources.add(new OsgiMustHaveResource<QuotaManager>(context, QuotaManager.class));

            // Get access to the event manager for user notifications
            final EventManager eventManager =
                resources.add(new OsgiMustHaveResource<EventManager>(context, EventManager.class));

            // Quota context provider.  Each quota context creates a quota session per job, and the session
            // tracks the pages used against a PaperCut transaction.
            final QuotaContextProvider quotaContextProvider = new QuotaContextProvider()
            {
                // The name returned here is also what run passes to
                // setCurrentQuotaContextProvider, so changing it changes which provider the quota
                // manager is told to select.
                @Override
                public String getProviderName()
                {
                    return "PaperCut";
                }

                @Override
                public Map<QuotaManager.QuotaUI, String> getSettingPage()
                {
                    // Null: this provider offers the quota manager no settings pages.
                    return null;
                }

                /**
                 * getQuotaContext returns the context for the given authentication and job type.
                 */
                @SuppressWarnings("serial")
                @Override
                public QuotaContext getQuotaContext(final Authentication authentication, final QuotaJobType quotaJobType)
                {
                    // A new context is built on every call and nothing is cached. Each context
                    // therefore gets its own identity, and with it its own job ID for every
                    // session it connects.
                    if (logger.isDebugEnabled()) {
                        // dump information about the quota context request
                        logger.debug("getQuotaContext: " + quotaJobType);
                        logger.debug("-- authentication=" + authentication);
                    }

                    /**
                     * Holds the state of a quota context.  Each call to connect() creates a quota session for a job,
                     * using the context's identity as the job ID.
                     */
                    class MyQuotaContext extends BaseComponent implements QuotaContext, Serializable
                    {
                        /**
                         * Both fields are fixed at construction and read only by connect, which
                         * chooses the session from them. _authentication may be null; connect then
                         * skips both admin tests and finds no transaction, so copy and scan are
                         * allowed and fax depends only on the device session.
                         */
                        private final Authentication _authentication;
                        private final QuotaJobType _quotaJobType;

                        MyQuotaContext(Authentication authentication, QuotaJobType quotaJobType)
                        {
                            _authentication = authentication;
                            _quotaJobType = quotaJobType;

                            logger.debug("new quota context. quotaContextId: [" + identity() + "]");
                        }

                        /**
                         * Creates the quota session that handles the quota requests of a job.
                         */
                        @Override
                        public QuotaSession connect() throws CommonFailureEx
                        {
                            // The string form of the context identity is used as the job ID in PaperCut.
                            final String jobId = identity().toString();

                            // Generic quota session that doesn't care about the job type or user specified.  There are no transactions to track these.
                            abstract class NoTxnQuotaSession extends BaseComponent implements QuotaSession
                            {
                                /**
                                 * Declares the union of what the transaction sessions below ask
                                 * for one type at a time: stored scan impressions by color, sent
                                 * fax images by color, and printed impressions by media size, plex
                                 * and color. Subclasses override only allocateByRequest, so every
                                 * other quota call on these sessions is a no-op or returns null.
                                 */
                                @Override
                                public CountableItemTemplate itemsOfInterest()
                                {
                                    logger.debug(getClass().getSimpleName() + " - itemsOfInterest");

                                    ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
                                    StoredImageAccountingCharacteristicValuesTagsCreator scanImageCharacteristicsCreator = new StoredImageAccountingCharacteristicValuesTagsCreator();
                                    scanImageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                    allowedValues.add(new StoreCountImpressionsStoredCapability(new StoredImageAccountingCharacteristicsCapability(
                                        scanImageCharacteristicsCreator.capture())));

                                    ImageAccountingCharacteristicValuesTagsCreator faxImageCharacteristicsCreator = new ImageAccountingCharacteristicValuesTagsCreator();
                                    faxImageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                    allowedValues.add(new FaxSendCountImagesSentCapability(new ImageAccountingCharacteristicsCapability(faxImageCharacteristicsCreator.capture())));

                                    ImageOnMediaAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator = new ImageOnMediaAccountingCharacteristicValuesTagsCreator();
                                    imageCharacteristicsCreator.add(MediaBaseCharacteristic.MEDIA_SIZE_CHAR);
                                    imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR); // simplex/duplex
                                    imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                    allowedValues.add(new PrintCountImpressionsPrintedCapability(new ImageOnMediaAccountingCharacteristicsCapability(
                                        imageCharacteristicsCreator.capture())));

                                    // Each capability wraps the snapshot taken by its creator's
                                    // capture(). All three go into one template, so a single
                                    // session type can accept copy, scan and fax demands alike.
                                    return new CountableItemTemplate(new CountableItemCapability(allowedValues));
                                }

                                /**
                                 * Nothing to undo: these sessions never touch a transaction, so
                                 * disconnect and reset have no state to settle.
                                 */
                                @Override
                                public void disconnect() throws CommonFailureEx
                                {
                                }

                                @Override
                                public void reset() throws CommonFailureEx
                                {
                                }

                                /**
                                 * Demand-style and partial-request allocations both answer null
                                 * here, so allocateByRequest is the only way a session without a
                                 * transaction can grant or deny anything.
                                 */
                                @Override
                                public QuotaAllocationByDemand allocateByDemand(CountableItem demand) throws CommonFailureEx
                                {
                                    return null;
                                }

                                /**
                                 * Same null answer as allocateByDemand, without logging.
                                 */
                                @Override
                                public QuotaAllocationByPartialRequest allocateByPartialRequest(
                                    CountableItem minimalAcceptableSuccessfulRequest, CountableItemCapability unknownCharacteristics)
                                    throws CommonFailureEx
                                {
                                    return null;
                                }
                            }

                            // Quota session that accumulates allocation requests against a PaperCut transaction.
                            abstract class TxnQuotaSession extends BaseComponent implements QuotaSession
                            {
                                /**
                                 * Binds the session to the wrapper that connect found and has
                                 * already registered the job on. Every allocation this session
                                 * creates adds and cancels pages through this same wrapper, and
                                 * disconnect completes the job on it.
                                 */
                                TxnQuotaSession(TxnWrapper quotaTxn)
                                {
                                    _quotaTxn = quotaTxn;
                                }

                                // Names this session for the allocations of its subclasses, which javac can't reach unqualified.
                                TxnQuotaSession self()
                                {
                                    return this;
                                }

                                /**
                                 * Each job-type subclass narrows the template to the one kind of
                                 * countable item it prices. That is also the only kind its
                                 * createQuotaAllocationByRequest accepts.
                                 */
                                abstract public CountableItemTemplate itemsOfInterest();

                                /*
                                 * The job type under which the job is completed on the transaction.
                                 */
                                abstract ServerConnection.JobType getJobType();

                                /**
                                 * Order matters here. Every allocation first returns its
                                 * unconfirmed pages to the transaction through release. The list
                                 * is then emptied, so a later disconnect finds no allocations to
                                 * release again. Only after that is the job completed on the
                                 * transaction, under the subclass job type and this context's job
                                 * ID.
                                 */
                                @Override
                                public void disconnect() throws CommonFailureEx
                                {
                                    logger.debug("quota session [" + jobId + "]: disconnect");
                                    for (BaseQuotaAllocationByRequest request : _requests)
                                        request.release();
                                    _requests.clear();
                                    _quotaTxn.completeJob(getJobType(), jobId);
                                }

                                /**
                                 * Only logs. The allocation list and the page counters survive a
                                 * reset and are settled at disconnect.
                                 */
                                @Override
                                public void reset() throws CommonFailureEx
                                {
                                    logger.debug("quota session [" + jobId + "]: reset");
                                }

                                /*
                                 * Creates the allocation for the requested item, or null if the item is not expected.
                                 */
                                abstract BaseQuotaAllocationByRequest createQuotaAllocationByRequest(final CountableItem demand);

                                /**
                                 * An allocation created against the session for each quota request; it adds and cancels
                                 * pages on the transaction.
                                 */
                                abstract class BaseQuotaAllocationByRequest extends BaseComponent implements QuotaAllocationByRequest
                                {
                                    /**
                                     * A non-static inner class of TxnQuotaSession, so each
                                     * allocation reaches its session's _quotaTxn and _requests.
                                     * Subclasses declared inside the anonymous sessions supply
                                     * that enclosing instance through self().super(...).
                                     */
                                    BaseQuotaAllocationByRequest(EventManager manager)
                                    {
                                        super();
                                        eventManager = manager;
                                    }

                                    /**
                                     * Page counters for this allocation alone. _allocated grows
                                     * only in request, _confirmed only through actualConfirm and
                                     * _canceled only through cancel. The transaction itself
                                     * changes only through addPages and cancelPages, never through
                                     * confirm or cancel.
                                     */
                                    private int _allocated, _confirmed, _canceled;
                                    private final EventManager eventManager;

                                    /**
                                     * Works group by group over counts.atomicCount. A group that
                                     * fits the credit whole is taken whole. A group that overruns
                                     * alerts the user, is withdrawn, and is retried one page at a
                                     * time; the whole request stops at the first page that
                                     * overruns. Example with room for 4 pages and counts [3, 2]:
                                     * group 3 fits (units 3, groups 1). Group 2 overruns; its
                                     * first page fits (units 4, groups 2) and its second is
                                     * cancelled, giving 2 groups and 4 units.
                                     */
                                    public QuotaRequestResults request(QuotaRequestCounts counts) throws CommonFailureEx
                                    {
                                        logger.debug("request " + counts + " - " + this);

                                        // groups counts the atomic groups that got at least one
                                        // page, including a partly filled one. units counts pages.
                                        // Both go into the result.
                                        int groups = 0, units = 0;

                                        // The label lets a refused single page in the retry loop
                                        // end the whole request, so later groups are never tried.
                                        atomicGroups: for (Integer count : counts.atomicCount)
                                        {
                                            addPages(count);
                                            // The overrun is tested after adding, on transaction
                                            // state that already includes the new pages. Every
                                            // failed test therefore has to be undone by a matching
                                            // cancelPages.
                                            if (_quotaTxn.isCostOverrun())
                                            {
                                                // The alert text and title come from keys in
                                                // Message. The alert is opened each time a group
                                                // overruns, before that group's page-by-page retry
                                                // begins.
                                                eventManager.getEventProcessor().openAlert(Message.getString("JobTracker.insufficientCredit"), Message.getString("JobTracker.alert"), -1, -1, 500, 200, false);

                                                // Removes exactly the count just added, returning
                                                // the transaction to its state before this group, so
                                                // the single-page retry starts from there.
                                                cancelPages(count);

                                                // Retry page by page, allocating as many pages as the credit allows.
                                                for (int k = 0; k < count; k++) {
                                                    // Each single page is added and then tested. A
                                                    // refused page is cancelled at once, so the
                                                    // transaction ends holding only the pages counted in
                                                    // _allocated.
                                                    addPages(1);
                                                    if (_quotaTxn.isCostOverrun()) {
                                                        cancelPages(1);
                                                        break atomicGroups;
                                                    } else {
                                                        _allocated++;
                                                        units++;
                                                        // k == 0 marks the group as started: the group
                                                        // counts once in groups as soon as its first page is
                                                        // granted, even if later pages of it are refused.
                                                        if (k == 0)
                                                            groups++;
                                                    }
                                                }
                                            } else {
                                                // Whole-group path: the group's pages stay on the
                                                // transaction and all of them count as allocated.
                                                _allocated += count;
                                                groups++;
                                                units += count;
                                            }
                                        }

                                        logger.debug("-- allocated: groups:" + groups + ", total:" + units);
                                        // Zero groups means nothing was granted, which is reported
                                        // as QAR_DENIED. Any granted page, even from a partly
                                        // filled group, reports QAR_AVAILABLE with the page total.
                                        // An empty atomicCount also yields zero groups and a
                                        // denial.
                                        return new QuotaRequestResults(groups, groups == 0 ? QuotaAllocationResult.QAR_DENIED : QuotaAllocationResult.QAR_AVAILABLE, units, false
                                        );
                                    }

                                    /**
                                     * Spreads the confirmation over all of the session's
                                     * allocations in creation order, not just this one. Each
                                     * allocation takes at most its own unconfirmed pages. Example:
                                     * allocation A has 5 allocated and 2 confirmed, and B has 3
                                     * allocated. confirm(4) confirms 3 on A and 1 on B, and
                                     * remaining reaches zero.
                                     */
                                    public void confirm(int units) throws CommonFailureEx
                                    {
                                        logger.debug("confirm " + units + " - " + this);

                                        int remaining = units;
                                        for (BaseQuotaAllocationByRequest request : _requests)
                                        {
                                            // Unconfirmed excludes canceled pages, so an earlier
                                            // cancel shrinks how much of a later confirm this
                                            // allocation can absorb.
                                            int unconfirmed = request._allocated - request._canceled - request._confirmed;
                                            if (unconfirmed > 0) {
                                                request.actualConfirm(Math.min(unconfirmed, remaining));
                                                remaining -= Math.min(unconfirmed, remaining);
                                            }
                                            // Stopping at zero leaves later allocations untouched.
                                            // A confirm of zero units therefore changes nothing
                                            // beyond a zero-sized actualConfirm on the first open
                                            // allocation.
                                            if (remaining == 0)
                                                break;
                                        }

                                        // Pages left over mean the confirmation exceeded what the
                                        // session's allocations still held open. They are only
                                        // logged, and no counter changes.
                                        if (remaining > 0)
                                            logger.error("couldn't confirm pages: " + remaining);
                                    }

                                    /**
                                     * Only bumps the counter. Confirmed pages stay on the
                                     * transaction and are excluded from what release cancels.
                                     */
                                    public void actualConfirm(int units) throws CommonFailureEx
                                    {
                                        logger.debug("actualConfirm " + units + " - " + this);
                                        _confirmed += units;
                                    }

                                    /**
                                     * Only records the count; no pages go back to the transaction
                                     * here. Unconfirmed pages return to the transaction only
                                     * through release at disconnect, and _canceled only reduces
                                     * what confirm may still assign to this allocation.
                                     */
                                    public void cancel(int units) throws CommonFailureEx
                                    {
                                        logger.debug("cancel " + units + " - " + this);
                                        _canceled += units;
                                    }

                                    /**
                                     * Turns a plain unit count into that many one-page groups and
                                     * runs them through request, so each page is checked against
                                     * the credit on its own. Example: 3 becomes [1, 1, 1]. Zero
                                     * becomes an empty list, which request answers with a denial.
                                     * A negative count fails when the array is created.
                                     */
                                    public QuotaRequestResults requestAsUnits(int units) throws CommonFailureEx
                                    {
                                        // Switches to WARN when this allocation already holds
                                        // pages, that is, when the unit request adds to grants
                                        // made earlier on the same allocation.
                                        logger.log(_allocated == 0 ? Level.DEBUG : Level.WARN, "requestAsUnits " + this + ": request (units): " + units);

                                        final Integer[] obligations = new Integer[units];
                                        Arrays.fill(obligations, 1);
                                        return request(new QuotaRequestCounts(Arrays.asList(obligations)));
                                    }

                                    /**
                                     * Called only from the session's disconnect. Returns to the
                                     * transaction every page this allocation was granted but never
                                     * confirmed, computed as _allocated minus _confirmed; with 5
                                     * allocated and 3 confirmed it cancels 2. The counters
                                     * themselves are left as they are.
                                     */
                                    void release()
                                    {
                                        logger.debug("-- release " + this);

                                        // If there are any unconfirmed obligations, cancel them.
                                        cancelPages(_allocated - _confirmed);
                                    }

                                    /**
                                     * Implemented per job type to put pages on the transaction
                                     * under that type's job entry. It is called with a whole group
                                     * size, or with 1 during retries.
                                     */
                                    abstract void addPages(int units);

                                    /**
                                     * Must undo exactly what addPages added for the same count:
                                     * request and release rely on an add followed by a cancel
                                     * restoring the earlier transaction state.
                                     */
                                    abstract void cancelPages(int units);

                                    /**
                                     * Supplies the job-type tail of toString, such as the price
                                     * line for copies.
                                     */
                                    abstract String toStringDetails();

                                    @Override
                                    public String toString()
                                    {
                                        // identity() gives each allocation a distinct tag, which
                                        // tells apart the log lines of several allocations in one
                                        // session.
                                        return "quota allocation [" + identity() + "]: " + "allocated=" + _allocated + ","
                                            + "confirmed=" + _confirmed + ","
                                            + "canceled=" + _canceled + ": "
                                            + toStringDetails();
                                    }
                                }

                                /**
                                 * Every allocation the session has handed out, in creation order.
                                 * confirm walks it to spread confirmations, and disconnect
                                 * releases and clears it. Only allocateByRequest adds to it.
                                 */
                                private final List<BaseQuotaAllocationByRequest> _requests = new LinkedList<>();

                                /**
                                 * Synchronized on the session, so concurrent allocation requests
                                 * append to _requests one at a time. A null from
                                 * createQuotaAllocationByRequest, for an item this session does
                                 * not price, is returned as is and not recorded.
                                 */
                                @Override
                                public synchronized QuotaAllocationByRequest allocateByRequest(final CountableItem demand) throws CommonFailureEx
                                {
                                    logger.debug("quota session [" + jobId + "]: allocation request: " + demand);
                                    // DumpFields logs the demand's structure starting one indent
                                    // level deep.
                                    new DumpFields().run(1, demand);

                                    // Delegates to the job-type subclass, which decides from the
                                    // demand's runtime type whether it can be priced.
                                    BaseQuotaAllocationByRequest newRequest = createQuotaAllocationByRequest(demand);
                                    if (newRequest != null) {
                                        _requests.add(newRequest);
                                        logger.debug("-- > " + newRequest);
                                    }
                                    return newRequest;
                                }

                                /**
                                 * Unsupported on transaction sessions: the request and its unknown
                                 * characteristics are logged field by field, and the answer is
                                 * null.
                                 */
                                @Override
                                public QuotaAllocationByPartialRequest allocateByPartialRequest(
                                    CountableItem minimalAcceptableSuccessfulRequest, CountableItemCapability unknownCharacteristics)
                                    throws CommonFailureEx
                                {
                                    logger.warn("quota session [" + jobId + "]: partial allocation request");
                                    new DumpFields().run(1, minimalAcceptableSuccessfulRequest);
                                    new DumpFields().run(1, unknownCharacteristics);

                                    return null;
                                }

                                /**
                                 * Also unsupported: the demand is logged and answered with null,
                                 * so no pages reach the transaction this way.
                                 */
                                @Override
                                public QuotaAllocationByDemand allocateByDemand(CountableItem demand) throws CommonFailureEx
                                {
                                    logger.warn("quota session [" + jobId + "]: allocation demand");
                                    new DumpFields().run(1, demand);

                                    return null;
                                }

                                /**
                                 * The transaction wrapper shared by the session and all its
                                 * allocations. It is set once, in the constructor.
                                 */
                                TxnWrapper _quotaTxn;
                            }

                            if (logger.isDebugEnabled()) {
                                // dump information about the quota context
                                logger.debug("quota context: connect - quotaContextId: [" + jobId + "]");
                                logger.debug("-- > auth: " + _authentication);
                            }

                            // Resources obtained while connecting; released in the finally block below.
                            Resources connectionResources = new Resources();

                            // A quota session that always denies requests.
                            class NothingGoesQuotaSession extends NoTxnQuotaSession
                            {
                                /**
                                 * Declared before the try block because the catch clause below
                                 * returns this type when session setup throws. It uses no
                                 * transaction at all.
                                 */
                                NothingGoesQuotaSession()
                                {
                                    super();
                                }

                                /**
                                 * Every demand gets a fresh allocation that refuses all pages.
                                 * Nothing is recorded, and confirm and cancel have nothing to
                                 * undo.
                                 */
                                @Override
                                public QuotaAllocationByRequest allocateByRequest(final CountableItem demand) throws CommonFailureEx
                                {
                                    // Returns empty allocations which deny all requests.
                                    class NothingGoesAllocationByRequest extends BaseComponent implements QuotaAllocationByRequest
                                    {
                                        NothingGoesAllocationByRequest()
                                        {
                                        }

                                        @Override
                                        public QuotaRequestResults request(QuotaRequestCounts counts) throws CommonFailureEx
                                        {
                                            logger.debug("quota request - Nothing Goes: " + counts);
                                            // Zero groups, zero units and QAR_DENIED, whatever
                                            // counts holds.
                                            return new QuotaRequestResults(0, QuotaAllocationResult.QAR_DENIED, 0, false);
                                        }

                                        @Override
                                        public void confirm(int units) throws CommonFailureEx
                                        {
                                        }

                                        @Override
                                        public void cancel(int units) throws CommonFailureEx
                                        {
                                        }

                                        @Override
                                        public QuotaRequestResults requestAsUnits(int units) throws CommonFailureEx
                                        {
                                            // request ignores its argument, so passing null gives
                                            // the same denial as any count.
                                            return request(null);
                                        }
                                    }

                                    return new NothingGoesAllocationByRequest();
                                }
                            }
                            ;

                            // Every return from here on passes through the finally block that
                            // releases connectionResources. Any Throwable becomes a denying
                            // session.
                            try
                            {
                                // Quota session whose requests always succeed.  This is used for admin users and for
                                // jobs that are not tracked.
                                class EverythingGoesQuotaSession extends NoTxnQuotaSession
                                {
                                    /**
                                     * Returned for admin users, untracked job types, copy and scan
                                     * requests without an authentication transaction, and unknown
                                     * job types. No page is ever put on a transaction.
                                     */
                                    EverythingGoesQuotaSession()
                                    {
                                        super();
                                    }

                                    @Override
                                    public QuotaAllocationByRequest allocateByRequest(final CountableItem demand) throws CommonFailureEx
                                    {
                                        // Returns allocations that allow all requests.  No PaperCut transaction is used here.
                                        class EverythingGoesAllocationByRequest extends BaseComponent implements QuotaAllocationByRequest
                                        {
                                            EverythingGoesAllocationByRequest()
                                            {
                                            }

                                            @Override
                                            public QuotaRequestResults request(QuotaRequestCounts counts) throws CommonFailureEx
                                            {
                                                // Grants every group whole. Example: counts [2, 3]
                                                // gives 2 groups and 5 units with QAR_AVAILABLE. An
                                                // empty list gives zero groups but still
                                                // QAR_AVAILABLE.
                                                int units = 0;
                                                for (int count : counts.atomicCount)
                                                    units += count;

                                                logger.debug("EverythingGoesQuotaSession - request: total: " + units);
                                                return new QuotaRequestResults(counts.atomicCount.size(), QuotaAllocationResult.QAR_AVAILABLE, units, false);
                                            }

                                            @Override
                                            public void confirm(int units) throws CommonFailureEx
                                            {
                                            }

                                            @Override
                                            public void cancel(int units) throws CommonFailureEx
                                            {
                                            }

                                            @Override
                                            public QuotaRequestResults requestAsUnits(int units) throws CommonFailureEx
                                            {
                                                // Same one-page-per-group expansion as the
                                                // transaction allocations, so 4 units become [1, 1,
                                                // 1, 1] and are granted as 4 groups.
                                                final Integer[] obligations = new Integer[units];
                                                Arrays.fill(obligations, 1);
                                                return request(new QuotaRequestCounts(Arrays.asList(obligations)));
                                            }
                                        }

                                        return new EverythingGoesAllocationByRequest();
                                    }
                                }
                                ;

                                // Admin users are allowed everything
                                if (_authentication != null) {
                                    {
                                        // First admin test: a Spring Security User principal whose
                                        // username equals the fixed local admin name, compared
                                        // case-sensitively. Any other principal type falls through
                                        // to the authority check.
                                        final Object o = _authentication.getPrincipal();
                                        if (o instanceof User)
                                        {
                                            final User user = (User) o;
                                            if ("LOCAL\\admin".equals(user.getUsername()))
                                            {
                                                logger.debug("Local admin username - allow all");
                                                return new EverythingGoesQuotaSession();
                                            }
                                        }
                                    }

                                    // Second admin test: the granted authorities are scanned for
                                    // the admin-setting authority string. A null array skips this
                                    // test, and the request continues as a normal user.
                                    final GrantedAuthority[] authorities = _authentication.getAuthorities();
                                    {
                                        if (authorities != null) {
                                            for (GrantedAuthority authority : authorities)
                                            {
                                                if ("AUTHORITY_ADMIN_SETTING".equals(authority.getAuthority()))
                                                {
                                                    logger.debug("Admin authority - allow all");
                                                    return new EverythingGoesQuotaSession();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Find the transaction attached to the authentication, if any
                                TxnWrapper authTxn = null;
                                // Scans all authorities and keeps the last TxnGrantedAuthority it
                                // meets, so with several such authorities the later one in the
                                // array wins. Without authentication or without such an authority,
                                // authTxn stays null.
                                if (_authentication != null)
                                {
                                    final GrantedAuthority[] authorities = _authentication.getAuthorities();
                                    if (authorities != null) {
                                        for (GrantedAuthority authority : authorities) {
                                            if (authority != null && (authority instanceof TxnGrantedAuthority)) {
                                                authTxn = ((TxnGrantedAuthority) authority).getTxn();
                                            }
                                        }
                                    }
                                }
                                logger.debug("-- authTxn=" + authTxn);
                                // Records whether the authentication carried a transaction at all,
                                // whether or not it can still be acquired. The copy and scan
                                // branches test this flag, while txn below holds the usable
                                // wrapper.
                                boolean hasAuthTxn = authTxn != null;

                                TxnWrapper txn = null;
                                if (hasAuthTxn) {
                                    // acquire may return null, as the check shows. The device
                                    // session's last transaction is then tried as a fallback, and
                                    // txn stays null if that fails too.
                                    TxnWrapper validAuthTxn = authTxn.acquire();
                                    logger.debug("-- validAuthTxn=" + validAuthTxn);
                                    if (validAuthTxn != null) {
                                        txn = validAuthTxn;
                                    } else {
                                        logger.debug("-- getting lastTxn");

                                        // Get the most recent transaction
                                        TxnWrapper lastTxn = null;
                                        {
                                            logger.debug("getting device session");
                                            // The device session is looked up as an OSGi resource
                                            // held in connectionResources, so it is released in
                                            // the finally block. Any failure to get it just leaves
                                            // lastTxn null.
                                            try {
                                                final DeviceSession deviceSession =
                                                    connectionResources.add(new OsgiResource<DeviceSession>(context, DeviceSession.class));
                                                lastTxn = deviceSession.getLastTxn();
                                            } catch (Exception ex) {
                                                logger.debug("can't get device session, disconnected?");
                                            }
                                        }
                                        logger.debug("-- lastTxn=" + lastTxn);
                                        // The fallback transaction is used only if acquire returns
                                        // it. A null lastTxn or a failed acquire leaves txn null,
                                        // which later denies tracked copy and scan jobs.
                                        txn = lastTxn != null ? lastTxn.acquire() : null;
                                    }
                                }

                                logger.debug("-- txn=" + txn);

                                // Get the most recent device session
                                logger.debug("getting most recent device session");
                                // Also held in connectionResources. The session it returns is read
                                // for which job types are tracked and, for faxes, for its last
                                // transaction.
                                final ApplicationInstance appInstance =
                                    connectionResources.add(new OsgiResource<ApplicationInstance>(context, ApplicationInstance.class));
                                // May be null, and only the fax branch tests for that. In the copy
                                // and scan branches a null here throws at isTracking, and the
                                // catch below answers with a denying session.
                                final DeviceSession mostRecentDeviceSession = appInstance.getMostRecentDeviceSession();

                                // ------------------------------------------------------------------------------------------
                                // Copy and print jobs
                                // -----------------------------------------------------------------------------------------
                                if (_quotaJobType.equals(QuotaJobType.QJT_COPY) || _quotaJobType.equals(QuotaJobType.QJT_USB_DIRECT_PRINTING) || _quotaJobType.equals(QuotaJobType.QJT_BOX_TO_PRINT)
                                    || _quotaJobType.equals(QuotaJobType.QJT_PRINT))
                                {
                                    // Copy, USB direct print, box-to-print and print jobs all
                                    // share this branch and are charged as copies. Decision order:
                                    // no authentication transaction allows all; an untracked copy
                                    // type allows all; a tracked type with no usable transaction
                                    // denies; otherwise a transaction session is built.
                                    if (hasAuthTxn) { // the user has an auth transaction
                                        boolean isCopyTracked = mostRecentDeviceSession.isTracking(ServerConnection.JobType.COPY);
                                        if (isCopyTracked) {
                                            // The zero-page registration uses a fixed price line:
                                            // A4, simplex, and not grayscale, in the
                                            // PriceLine(size, duplex, grayscale) order that
                                            // GetPriceLine also uses. The job thus exists on the
                                            // transaction before any allocation prices real pages.
                                            if (txn != null) {
                                                // Register the job on the transaction with zero pages.
                                                txn.addCopyPages(jobId, new PriceLine("A4", false, false), 0);

                                                // Anonymous copy session. It asks only for printed
                                                // impressions by media size, plex and color, and
                                                // turns each such demand into a
                                                // CopyQuotaAllocationByRequest priced from that
                                                // demand's own characteristics.
                                                return new TxnQuotaSession(txn)
                                                {
                                                    @Override
                                                    public CountableItemTemplate itemsOfInterest()
                                                    {
                                                        logger.debug("copy quota session [" + jobId + "]: itemsOfInterest?");

                                                        ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
                                                        ImageOnMediaAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator =
                                                            new ImageOnMediaAccountingCharacteristicValuesTagsCreator();
                                                        imageCharacteristicsCreator.add(MediaBaseCharacteristic.MEDIA_SIZE_CHAR);
                                                        imageCharacteristicsCreator
                                                            .add(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR); // simplex/duplex
                                                        imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                                        allowedValues.add(new PrintCountImpressionsPrintedCapability(
                                                            new ImageOnMediaAccountingCharacteristicsCapability(imageCharacteristicsCreator
                                                                .capture())));

                                                        return new CountableItemTemplate(new CountableItemCapability(allowedValues));
                                                    }

                                                    @Override
                                                    BaseQuotaAllocationByRequest createQuotaAllocationByRequest(
                                                        final CountableItem demand)
                                                    {
                                                        // Only printed-impression demands are priced.
                                                        // Anything else is logged and answered with null,
                                                        // which allocateByRequest returns without recording.
                                                        if (demand instanceof PrintCountImpressionsPrinted)
                                                            return new CopyQuotaAllocationByRequest((PrintCountImpressionsPrinted) demand, jobId, eventManager);

                                                        logger.error("copy quota session [" + jobId + "]: createQuotaAllocationByRequest - unexpected item: " + demand);
                                                        return null;
                                                    }

                                                    // Completes the job as COPY on disconnect, including
                                                    // the print job types routed to this branch.
                                                    ServerConnection.JobType getJobType()
                                                    {
                                                        return JobType.COPY;
                                                    }

                                                    class CopyQuotaAllocationByRequest extends BaseQuotaAllocationByRequest
                                                    {
                                                        /**
                                                         * Computed once from the demand at construction, so
                                                         * every page this allocation adds or cancels uses
                                                         * the same price line.
                                                         */
                                                        private final PriceLine _priceLine;
                                                        /**
                                                         * Holds the same job ID the enclosing context
                                                         * produced, passed in by
                                                         * createQuotaAllocationByRequest.
                                                         */
                                                        private final String jobId;

                                                        public CopyQuotaAllocationByRequest(
                                                            PrintCountImpressionsPrinted itemsOfInterest,
                                                            String jobId,
                                                            EventManager eventManager)
                                                        {
                                                            // self() names the enclosing anonymous session. The
                                                            // qualified super call needs it as the outer
                                                            // instance of BaseQuotaAllocationByRequest, and the
                                                            // allocation then shares that session's _quotaTxn
                                                            // and _requests.
                                                            self().super(eventManager);
                                                            this.jobId = jobId;
                                                            // The characteristics are read here, so a demand
                                                            // that lacks media size, plex or color fails while
                                                            // the allocation is being created, before anything
                                                            // is recorded.
                                                            _priceLine = new GetPriceLine().run(itemsOfInterest);
                                                        }

                                                        void addPages(int units)
                                                        {
                                                            // Pages are added and cancelled under the same job
                                                            // ID and price line, so a cancel exactly reverses an
                                                            // earlier add of the same count.
                                                            _quotaTxn.addCopyPages(jobId, _priceLine, units);
                                                        }

                                                        void cancelPages(int units)
                                                        {
                                                            _quotaTxn.cancelCopyPages(jobId, _priceLine, units);
                                                        }

                                                        String toStringDetails()
                                                        {
                                                            return "copy - " + _priceLine;
                                                        }
                                                    }
                                                };
                                            } else {
                                                // A tracked copy type whose authentication
                                                // transaction could not be acquired, even through
                                                // the fallback, is refused outright.
                                                logger.debug("No current transaction - deny copy");
                                                return new NothingGoesQuotaSession();
                                            }
                                        } else {
                                            logger.debug("Untracked job type: " + _quotaJobType + " - allow all");
                                            return new EverythingGoesQuotaSession();
                                        }
                                    }
                                    else {
                                        logger.debug("No auth txn - allow all copies.  Anonymous?");
                                        return new EverythingGoesQuotaSession();
                                    }
                                }

                                // --------------------------------------------------------------------------------------------------
                                // Scan-to-file jobs (email, FTP, SMB, USB, WebDAV)
                                // --------------------------------------------------------------------------------------------------
                                else if (_quotaJobType.equals(QuotaJobType.QJT_SEND_EMAIL) || _quotaJobType.equals(QuotaJobType.QJT_SEND_FTP)
                                    || _quotaJobType.equals(QuotaJobType.QJT_SEND_MULTIDESTINATION)
                                    || _quotaJobType.equals(QuotaJobType.QJT_SEND_SMB) || _quotaJobType.equals(QuotaJobType.QJT_SEND_USB)
                                    || _quotaJobType.equals(QuotaJobType.QJT_SEND_WEBDEV))
                                {
                                    if (hasAuthTxn) { // the user has an auth transaction
                                        // Scan-to-file jobs follow the same decision order as
                                        // copies, but are charged as scan pages without any price
                                        // line.
                                        if (mostRecentDeviceSession.isTracking(ServerConnection.JobType.SCAN)) {
                                            if (txn != null) {
                                                // Register the job on the transaction with zero pages.
                                                txn.addScanPages(jobId, 0);

                                                return new TxnQuotaSession(txn)
                                                {
                                                    @Override
                                                    public CountableItemTemplate itemsOfInterest(
                                                        )
                                                    {
                                                        logger.debug("scan quota session [" + jobId + "]: itemsOfInterest?");

                                                        ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
                                                        StoredImageAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator =
                                                            new StoredImageAccountingCharacteristicValuesTagsCreator();
                                                        imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                                        allowedValues.add(new StoreCountImpressionsStoredCapability(
                                                            new StoredImageAccountingCharacteristicsCapability(imageCharacteristicsCreator
                                                                .capture())));

                                                        return new CountableItemTemplate(new CountableItemCapability(allowedValues));
                                                    }

                                                    @Override
                                                    BaseQuotaAllocationByRequest createQuotaAllocationByRequest(
                                                        final CountableItem demand)
                                                    {
                                                        // Only stored-impression demands become scan
                                                        // allocations. The demand's characteristics are
                                                        // never read, since scan pages carry no price line.
                                                        if (demand instanceof StoreCountImpressionsStored)
                                                            return new ScanQuotaAllocationByRequest(jobId, eventManager);
                                                        logger.error("scan quota session [" + jobId + "]: createQuotaAllocationByRequest - unexpected item: " + demand);
                                                        return null;
                                                    }

                                                    ServerConnection.JobType getJobType()
                                                    {
                                                        return JobType.SCAN;
                                                    }

                                                    class ScanQuotaAllocationByRequest extends BaseQuotaAllocationByRequest
                                                    {
                                                        private final String jobId;

                                                        ScanQuotaAllocationByRequest(String jobId, EventManager eventManager)
                                                        {
                                                            self().super(eventManager);
                                                            this.jobId = jobId;
                                                        }

                                                        void addPages(int units)
                                                        {
                                                            // Scan pages are counted per job ID only.
                                                            // cancelScanPages with the same count reverses this.
                                                            _quotaTxn.addScanPages(jobId, units);
                                                        }

                                                        void cancelPages(int units)
                                                        {
                                                            _quotaTxn.cancelScanPages(jobId, units);
                                                        }

                                                        String toStringDetails()
                                                        {
                                                            return "scan";
                                                        }
                                                    }

                                                    ;
                                                };
                                            } else {
                                                // A tracked scan type whose authentication
                                                // transaction could not be acquired is refused
                                                // outright.
                                                logger.debug("No current transaction - deny scan");
                                                return new NothingGoesQuotaSession();
                                            }
                                        } else {
                                            logger.debug("Untracked job type: " + _quotaJobType + " - allow all");
                                            return new EverythingGoesQuotaSession();
                                        }
                                    } 
                                    else {
                                        logger.debug("No auth txn - allow all scans.  Anonymous?");
                                        return new EverythingGoesQuotaSession();
                                    }
                                }

                                // --------------------------------------------------------------------------------------------------
                                // FAX_SEND
                                // --------------------------------------------------------------------------------------------------
                                else if (_quotaJobType.equals(QuotaJobType.QJT_FAX_IMAGE_SEND)) {
                                    // Fax differs from copy and scan in three ways. No
                                    // authentication transaction is required. A missing device
                                    // session denies. When no transaction was found above, the
                                    // device session's last transaction is acquired instead.
                                    if (mostRecentDeviceSession != null) {
                                        if (mostRecentDeviceSession.isTracking(ServerConnection.JobType.FAX)) {
                                            TxnWrapper faxTxn = null;

                                            // use the transaction found above
                                            if (txn != null) {
                                                // txn is non-null only when the authentication
                                                // carried a transaction and either it or the earlier
                                                // fallback could be acquired.
                                                faxTxn = txn;
                                            } else {
                                                // otherwise use the last transaction of the device session
                                                logger.debug("-- getting lastTxn");
                                                final TxnWrapper lastTxn = mostRecentDeviceSession.getLastTxn();
                                                logger.debug("-- lastTxn=" + lastTxn);
                                                // A null last transaction or a failed acquire leaves
                                                // faxTxn null, which denies the fax below.
                                                faxTxn = lastTxn != null ? lastTxn.acquire() : null;
                                                logger.debug("-- faxTxn=" + faxTxn);
                                            }

                                            if (faxTxn != null) {
                                                // Register the job on the transaction with zero pages.
                                                faxTxn.addFaxPages(jobId, 0);

                                                // Fax session: asks for sent fax images by color and
                                                // charges each granted page as a fax page on faxTxn.
                                                return new TxnQuotaSession(faxTxn)
                                                {
                                                    @Override
                                                    public CountableItemTemplate itemsOfInterest(
                                                        )
                                                    {
                                                        logger.debug("fax quota session [" + jobId + "]: itemsOfInterest?");

                                                        ArrayList<CountableItemCapabilityBase> allowedValues = new ArrayList<CountableItemCapabilityBase>();
                                                        ImageAccountingCharacteristicValuesTagsCreator imageCharacteristicsCreator =
                                                            new ImageAccountingCharacteristicValuesTagsCreator();
                                                        imageCharacteristicsCreator.add(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
                                                        allowedValues.add(new FaxSendCountImagesSentCapability(
                                                            new ImageAccountingCharacteristicsCapability(imageCharacteristicsCreator
                                                                .capture())));

                                                        return new CountableItemTemplate(new CountableItemCapability(allowedValues));
                                                    }

                                                    @Override
                                                    BaseQuotaAllocationByRequest createQuotaAllocationByRequest(
                                                        final CountableItem demand)
                                                    {
                                                        // Only sent-fax-image demands become fax
                                                        // allocations; any other item is logged and answered
                                                        // with null.
                                                        if (demand instanceof FaxSendCountImagesSent)
                                                            return new FaxQuotaAllocationByRequest(jobId, eventManager);

                                                        logger.error("fax quota session [" + jobId + "]: createQuotaAllocationByRequest - unexpected item: " + demand);
                                                        return null;
                                                    }

                                                    ServerConnection.JobType getJobType()
                                                    {
                                                        return JobType.FAX;
                                                    }

                                                    class FaxQuotaAllocationByRequest extends BaseQuotaAllocationByRequest
                                                    {
                                                        private final String jobId;

                                                        FaxQuotaAllocationByRequest(String jobId, EventManager eventManager)
                                                        {
                                                            self().super(eventManager);
                                                            this.jobId = jobId;
                                                        }

                                                        void addPages(int units)
                                                        {
                                                            _quotaTxn.addFaxPages(jobId, units);
                                                        }

                                                        void cancelPages(int units)
                                                        {
                                                            _quotaTxn.cancelFaxPages(jobId, units);
                                                        }

                                                        String toStringDetails()
                                                        {
                                                            return "fax";
                                                        }
                                                    }

                                                    ;
                                                };
                                            } else {
                                                logger.debug("No current transaction - deny fax");
                                                return new NothingGoesQuotaSession();
                                            }
                                        } // we are not tracking this type
                                        else {
                                            logger.debug("Untracked job type: " + _quotaJobType + " - allow all");
                                            return new EverythingGoesQuotaSession();
                                        }
                                    } else {
                                        // With no device session there is nothing to charge a fax
                                        // to, so the job is refused.
                                        logger.debug("Never connected to server - deny fax");
                                        return new NothingGoesQuotaSession();
                                    }
                                }
                                else {
                                    // Any quota job type not listed above is let through without
                                    // metering.
                                    logger.debug("Unknown job type: " + _quotaJobType + " - allow all");
                                    return new EverythingGoesQuotaSession();
                                }
                            }
                            catch (Throwable ex)
                            {
                                // Any Throwable from the setup above, whether from a service
                                // lookup or a transaction call, is logged with the authentication
                                // and job type. The answer is a session that denies every request.
                                logger.error("Deny - error occurred setting up quota for: " + _authentication + ", jobType: " + _quotaJobType + ", Error: " + ex.getMessage(), ex);
                                return new NothingGoesQuotaSession();
                            }
                            finally
                            {
                                // Releases the OSGi resources gathered during connect on every
                                // exit, including the early returns. The returned sessions keep
                                // only their transaction wrapper.
                                connectionResources.release();
                            }
                        }
                    }
                    ;

                    // The context only captures the authentication and job type. Sessions are
                    // built later, each time the quota framework calls connect.
                    return new MyQuotaContext(authentication, quotaJobType);
                }
            };

            // Advertise our quota context provider as an OSGI service
            resources.add(new OsgiServiceRegistration<QuotaContextProvider>(context, "quota context provider", QuotaContextProvider.class,
                quotaContextProvider));

            // Tell the quota manager that this is the provider it wants.
            logger.debug("Setting PaperCut as the quota context provider.");
            // Runs after the provider has been registered as a service, so the name given here
            // belongs to an already published provider.
            quotaMgr.setCurrentQuotaContextProvider(quotaContextProvider.getProviderName());

            // Get access to the job queue
            queue = resources.add(new OsgiMustHaveResource<Queue>(context, Queue.class));

            // Observe the queue for newly created jobs; the observer is removed when the resource is released.
            resources.add(new Resource<Observer>("queue observer")
            {
                // Registers one observer on the queue and returns it, so the Resource can pass the
                // same object to stopObserving when released.
                @Override
                protected Observer obtainImpl() throws CommonFailureEx
                {
                    final Observer result;

                    // The observer is assigned to result inside the call, so the instance returned
                    // is exactly the one that was registered.
                    queue.observe(new ObservationInfo(result = new SafeObserver(queue)
                    {
                        public void safeEventOccurred(Event event)
                        {
                            // Only job-creation events are handled. Anything else from the queue
                            // is logged as unknown.
                            if (event instanceof QueueJobCreatedEv)
                            {
                                final QueueJobCreatedEv jobCreatedEvent = (QueueJobCreatedEv) event;
                                if (jobCreatedEvent.newJob != null)
                                {
                                    final Job newJob = jobCreatedEvent.newJob;
                                    {
                                        // The graph walk below only logs. Joblet and connector
                                        // node parameters are printed, other node types give a
                                        // warning, and nothing about the job changes.
                                        logger.debug("-- newJob graph = " + newJob.currentGraph());

                                        // Log the nodes of the job graph and their parameters
                                        for (JobGraphNode node : newJob.currentGraph().entries.entries)
                                        {
                                            logger.debug("-- found node: " + node);

                                            if (node instanceof JobletNode)
                                            {
                                                JobletNode jobLetNode = (JobletNode) node;
                                                for (Map.Entry<ValueTag< ? , ? >, Object> parameter : jobLetNode.jobletParameters.allEntries())
                                                    logger.debug("--- joblet node parameter: " + parameter.getKey() + "="
                                                        + parameter.getValue());
                                            }
                                            else if (node instanceof ConnectorNode)
                                            {
                                                ConnectorNode connectorNode = (ConnectorNode) node;
                                                for (Map.Entry<ValueTag< ? , ? >, Object> parameter : connectorNode.connectorParameters.allEntries())
                                                    logger.debug("--- connector node parameter: " + parameter.getKey() + "="
                                                        + parameter.getValue() + " [" + parameter.toString() + "]");
                                            }
                                            else
                                                logger.warn("--- unknown node type");
                                        }

                                        // Observe the job; its events are ignored.
                                        safeObserve(newJob, new SafeObserver(newJob)
                                        {
                                            // Job-level events are received and dropped. The work
                                            // happens in the joblet-manager observers below.
                                            @Override
                                            public void safeEventOccurred(Event event)
                                            {
                                            }
                                        });

                                        // Observe the joblet managers of the job
                                        BooleanReference jobComplete = new BooleanReference();
                                        // jobComplete is created per new job and captured by every
                                        // joblet observer of that job. The first done state among
                                        // its print, compose or fax joblets marks the whole job
                                        // complete; later completion or count events only log a
                                        // warning.
                                        try
                                        {
                                            // Any exception while listing or observing node
                                            // managers is swallowed by the catch below. Managers
                                            // reached before the failure stay observed, and later
                                            // ones are skipped silently.
                                            for (NodeManager nodeManager : newJob.nodeManagers().values)
                                            {
                                                logger.debug("-- found nodeManager: " + nodeManager.debugDesc());

                                                // Only joblet managers get an observer. It reacts to
                                                // the manager's state changes and looks up the
                                                // active joblet when the manager reports the
                                                // in-progress state.
                                                if (nodeManager instanceof JobletManager)
                                                {
                                                    final JobletManager jobletManager = (JobletManager) nodeManager;
                                                    safeObserve(jobletManager, new SafeObserver(jobletManager)
                                                    {
                                                        @Override
                                                        public void safeEventOccurred(Event event) throws Exception
                                                        {
                                                            if (event instanceof JobletManagerStateChangeEv)
                                                            {
                                                                final JobletManagerStateChangeEv stateEvent = (JobletManagerStateChangeEv) event;
                                                                // Each transition of this manager into the
                                                                // in-progress state adds a new observer to whichever
                                                                // joblet is active at that moment. Other states are
                                                                // only logged.
                                                                if (stateEvent.newState == null)
                                                                    logger.error("-- newState invalid");
                                                                else
                                                                    if (stateEvent.newState instanceof JobletManagerInProgressState)
                                                                    {
                                                                        // Observe the joblet that is active in the joblet manager
                                                                        logger.debug("-- active element: " + jobletManager.activeElement());
                                                                        if (jobletManager.activeElement() == null)
                                                                            logger.error("-- invalid active element");
                                                                        else if (jobletManager.activeElement() instanceof ScanJoblet)
                                                                        {
                                                                            // Scan joblets are observed with an empty handler,
                                                                            // so a scan never sets jobComplete.
                                                                            final ScanJoblet scanJoblet = (ScanJoblet) jobletManager.activeElement();
                                                                            safeObserve(scanJoblet, new SafeObserver(scanJoblet)
                                                                            {
                                                                                @Override
                                                                                public void safeEventOccurred(Event event)
                                                                                {
                                                                                }
                                                                            });

                                                                        } else if (jobletManager.activeElement() instanceof PrintJoblet)
                                                                        {
                                                                            // Print joblet: the first done state sets
                                                                            // jobComplete. A later counts change only warns if
                                                                            // the job is already complete, and other attribute
                                                                            // changes are ignored.
                                                                            final PrintJoblet printJoblet = (PrintJoblet) jobletManager.activeElement();
                                                                            safeObserve(printJoblet, new SafeObserver(printJoblet)
                                                                            {
                                                                                @Override
                                                                                public void safeEventOccurred(Event event)
                                                                                {
                                                                                    if (event instanceof AttributeChangeEv)
                                                                                    {
                                                                                        final AttributeChangeEv attrEvent = (AttributeChangeEv) event;
                                                                                        if (attrEvent.changedAttributes == null)
                                                                                            logger.error("-- changedAttributes invalid");
                                                                                        else
                                                                                            if (attrEvent.changedAttributes.containsTag(JobletAttribute.JOBLET_COUNTS_ATTR)
                                                                                                && jobComplete.value)
                                                                                            {
                                                                                                logger.warn("job already completed");
                                                                                            }
                                                                                    }
                                                                                    else
                                                                                        if (event instanceof JobletStateChangeEv)
                                                                                        {
                                                                                            final JobletStateChangeEv stateEvent = (JobletStateChangeEv) event;
                                                                                            if (stateEvent.newState == null)
                                                                                                logger.error("-- newState invalid");
                                                                                            else
                                                                                                if (stateEvent.newState instanceof JobletDoneState)
                                                                                                {
                                                                                                    // The flag is a one-way latch: the first done state
                                                                                                    // sets it, and any later one, from this or another
                                                                                                    // joblet of the same job, only logs.
                                                                                                    if (jobComplete.value)
                                                                                                    {
                                                                                                        logger.warn("job already completed");
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        jobComplete.value = true;
                                                                                                    }
                                                                                                }
                                                                                                else
                                                                                                    logger.warn("-- unknown joblet state");
                                                                                        }
                                                                                        else
                                                                                            logger.warn("-- unknown joblet event");
                                                                                }
                                                                            });
                                                                        } else if (jobletManager.activeElement() instanceof ComposeJoblet)
                                                                        {
                                                                            // Compose joblet: the total images consumed is read
                                                                            // and logged both when that attribute changes and on
                                                                            // the done state. Only the done state can set
                                                                            // jobComplete.
                                                                            final ComposeJoblet composeJoblet = (ComposeJoblet) jobletManager.activeElement();
                                                                            safeObserve(composeJoblet, new SafeObserver(composeJoblet)
                                                                            {
                                                                                @Override
                                                                                public void safeEventOccurred(Event event)
                                                                                {
                                                                                    if (event instanceof AttributeChangeEv)
                                                                                    {
                                                                                        final AttributeChangeEv attrEvent = (AttributeChangeEv) event;
                                                                                        if (attrEvent.changedAttributes == null)
                                                                                            logger.error("-- changedAttributes invalid");
                                                                                        else
                                                                                            if (attrEvent.changedAttributes.containsTag(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR))
                                                                                            {
                                                                                                Integer imagesConsumed =
                                                                                                    (Integer) composeJoblet.objAttributes().get(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR);
                                                                                                logger.debug("-- images consumed=" + imagesConsumed);

                                                                                                if (jobComplete.value)
                                                                                                {
                                                                                                    logger.warn("job already completed");
                                                                                                }
                                                                                            }
                                                                                    }
                                                                                    else
                                                                                        if (event instanceof JobletStateChangeEv)
                                                                                        {
                                                                                            final JobletStateChangeEv stateEvent = (JobletStateChangeEv) event;
                                                                                            if (stateEvent.newState == null)
                                                                                                logger.error("-- newState invalid");
                                                                                            else
                                                                                                if (stateEvent.newState instanceof JobletDoneState)
                                                                                                {
                                                                                                    Integer imagesConsumed =
                                                                                                        (Integer) composeJoblet.objAttributes().get(CommonComposerAttribute.TOTAL_IMAGES_CONSUMED_ATTR);
                                                                                                    logger.debug("-- images consumed=" + imagesConsumed);
                                                                                                    if (jobComplete.value)
                                                                                                    {
                                                                                                        logger.warn("job already completed");
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        jobComplete.value = true;
                                                                                                    }
                                                                                                }
                                                                                                else
                                                                                                    logger.warn("-- unknown joblet state");
                                                                                        }
                                                                                        else
                                                                                            logger.warn("-- unknown joblet event");
                                                                                }
                                                                            });

                                                                        } else if (jobletManager.activeElement() instanceof FaxSendJoblet)
                                                                        {
                                                                            // Fax send joblet: the remote station description is
                                                                            // read and logged both when the recipient attribute
                                                                            // changes and on the done state. As with print and
                                                                            // compose, only the done state sets jobComplete.
                                                                            final FaxSendJoblet faxJoblet = (FaxSendJoblet) jobletManager.activeElement();
                                                                            safeObserve(faxJoblet, new SafeObserver(faxJoblet)
                                                                            {
                                                                                @Override
                                                                                public void safeEventOccurred(Event event)
                                                                                {
                                                                                    if (event instanceof AttributeChangeEv)
                                                                                    {
                                                                                        final AttributeChangeEv attrEvent = (AttributeChangeEv) event;
                                                                                        if (attrEvent.changedAttributes == null)
                                                                                            logger.error("-- changedAttributes invalid");
                                                                                        else
                                                                                            if (attrEvent.changedAttributes.containsTag(FaxSendAttribute.FAX_SEND_RECIPIENT_ATTR))
                                                                                            {
                                                                                                final FaxRemoteStationDescription remoteStation =
                                                                                                    (FaxRemoteStationDescription) faxJoblet.objAttributes().get(FaxSendAttribute.FAX_SEND_RECIPIENT_ATTR);
                                                                                                logger.debug("-- remote station=" + remoteStation);
                                                                                                if( jobComplete.value )
                                                                                                {
                                                                                                    logger.warn("job already completed");
                                                                                                }
                                                                                            }
                                                                                    }
                                                                                    else
                                                                                        if (event instanceof JobletStateChangeEv)
                                                                                        {
                                                                                            final JobletStateChangeEv stateEvent = (JobletStateChangeEv) event;
                                                                                            if (stateEvent.newState == null)
                                                                                                logger.error("-- newState invalid");
                                                                                            else
                                                                                                if (stateEvent.newState instanceof JobletDoneState)
                                                                                                {
                                                                                                    final FaxRemoteStationDescription remoteStation =
                                                                                                        (FaxRemoteStationDescription) faxJoblet.objAttributes().get(FaxSendAttribute.FAX_SEND_RECIPIENT_ATTR);
                                                                                                    logger.debug("-- remote station=" + remoteStation);
                                                                                                    if (jobComplete.value)
                                                                                                    {
                                                                                                        logger.warn("job already completed");
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        jobComplete.value = true;
                                                                                                    }
                                                                                                }
                                                                                                else
                                                                                                    logger.warn("-- unknown joblet state");
                                                                                        }
                                                                                        else
                                                                                            logger.warn("-- unknown joblet event");
                                                                                }
                                                                            });
                                                                        } else
                                                                        {
                                                                            // Any other joblet type is logged and not observed.
                                                                            logger.warn("-- unknown active element type: " + jobletManager.activeElement());
                                                                        }
                                                                    }
                                                                    else
                                                                        logger.warn("-- unknown jobletManager state: " + stateEvent.newState);
                                                            }
                                                            else
                                                                logger.warn("-- unknown jobletManager event: " + event);
                                                        }

                                                        ;
                                                    });
                                                }
                                                else if (nodeManager instanceof ConnectorManager)
                                                {
                                                    // connector managers are not observed
                                                }
                                                else
                                                    logger.warn("-- unknown nodeManager type");
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // errors while observing the node managers are ignored
                                        }
                                    }
                                }

                                else
                                {
                                    // A creation event without a job is only logged.
                                    logger.error("-- newJob invalid");
                                }
                            }
                            else
                                logger.warn("unknown queue event: " + event);
                        }
                    }, false));

                    // The same observer that was passed to queue.observe above.
                    return result;
                }
                
                @Override
                protected void releaseImpl()
                {
                    try
                    {
                        // Stops observing with _value held by this Resource. A CommonFailureEx is
                        // logged, so releasing the remaining resources continues.
                        queue.stopObserving(_value);
                    } catch (CommonFailureEx e)
                    {
                        logger.error(e, e);
                    }
                }
            });

            // Keep running; the observers do the work.
            for (;;)
                Thread.sleep(10 * 1000); // Wait for 10 seconds

        } catch (Throwable ex)
        {
            // Reached by any failure during setup and by the interrupt that ends the sleep loop.
            // Both are logged as errors and not rethrown.
            logger.error("Unexpected error running JobTracker: " + ex.getMessage(), ex);
        } finally
        {
            logger.debug("copy tracking done");
            // Releases the provider registration, the queue observer and the service references
            // collected above, whether setup finished or not.
            resources.release();
        }
    }

    /**
     * Maps a printed-impression demand to the price line its pages are charged at: a paper size
     * name, a duplex flag and a grayscale flag.
     */
    private static class GetPriceLine
    {
        /**
         * Expects the demand to carry media size, plex and color values, which the copy template
         * asks for. A missing value throws when it is dereferenced or unboxed, and the exception
         * reaches the caller creating the allocation.
         */
        PriceLine run(final PrintCountImpressionsPrinted itemsOfInterest)
        {
            // The key for our search is:
            // 1. Paper size
            net.xoaframework.mfptypes.PaperSize mediaSize =
                (net.xoaframework.mfptypes.PaperSize) itemsOfInterest.imageCharacteristics.values.get(MediaBaseCharacteristic.MEDIA_SIZE_CHAR);
            // Both dimensions are taken in millimetres and later compared by PaperSize.fits.
            final int width = mediaSize.dimensions.w.getAsMM();
            final int height = mediaSize.dimensions.h.getAsMM();

            // 2. Simplex-duplex
            final SimplePlex plex =
                (SimplePlex) itemsOfInterest.imageCharacteristics.values.get(ImageAccountingCharacteristic.IMAGE_PLEX_USED_CHAR);
            // Only SP_DUPLEX counts as duplex; every other plex value is priced as simplex.
            final boolean duplex = plex.equals(SimplePlex.SP_DUPLEX);

            // 3. Color vs gray
            final boolean colorUsed =
                (Boolean) itemsOfInterest.imageCharacteristics.values.get(ImageAccountingCharacteristic.IMAGE_COLOR_USED_CHAR);
            // The price line takes grayscale, the inverse of color used, so a color impression
            // gives grayscale false.
            final boolean grayscale = !colorUsed;

            if (logger.isDebugEnabled())
            {
                logger.debug("Find price line for for width: " + width + ", height: " + height + ",duplex: " + duplex
                    + ", grayscale: " + grayscale);
            }

            // 4. Find the first known paper size that fits, falling back to A4.
            PaperSize size = null;
            // values() is in declaration order and the first size that fits wins, so the order of
            // the constants decides between overlapping sizes.
            for (PaperSize paperSize : PaperSize.values())
            {
                if (paperSize.fits(width, height)) {
                    if (logger.isDebugEnabled())
                        logger.debug("Found paper size: " + paperSize);
                    size = paperSize;
                    break;
                }
            }
            // When no size fits, A4 is used with a warning, so every demand still gets a price
            // line.
            if (size == null) {
                size = PaperSize.A4;
                logger.warn("No match for paper size width: " + width + ", height: " + height + ", using: " + size);
            }

            // Example: a fitting size with SP_DUPLEX and color used gives a price line with that
            // size's name, duplex true and grayscale false.
            PriceLine priceLine = new PriceLine(size.name(), duplex, grayscale);
            if (logger.isDebugEnabled())
            {
                logger.debug("Using price-line: " + priceLine);
            }
            return priceLine;
        }
    }

    /**
    * Utility that logs the interesting fields of structured data types, recursing into
    * collections, value maps and field values.
    */
    private static class DumpFields
    {
        /**
         * Walks item recursively, writing one log line per field, element or map entry, indented
         * by two dashes per level: level 1 prints two dashes, level 3 six. The dash string has 33
         * characters, so a level above 16 makes substring throw.
         */
        void run(final int level, final Object item)
        {
            // Structured types, collections and value maps are descended into. Nulls, sizes, enums
            // and java.lang values end the walk silently, and any other type logs an error line.
            if (item instanceof StructuredDataType) {
                // Process the fields that will dump stuff
                final Field[] fields = StructuredDataType.getInterestingFields(item.getClass());
                // getInterestingFields picks which fields of the structured type are logged, and
                // each one is read reflectively.
                for (Field field : fields)
                {
                    try
                    {
                        logger.debug("---------------------------------".substring(0, level * 2) + " "
                            + field.getName() + " = " + field.get(item));
                        // isAssignableFrom is false only for primitive field types. Every
                        // reference field's value is therefore walked one level deeper, while
                        // primitives are printed and stop there.
                        if (Object.class.isAssignableFrom(field.getType()))
                            run(level + 1, field.get(item));
                    }
                    catch (final IllegalAccessException ex)
                    {
                        // A field that cannot be read is printed as n/a at error level, and the
                        // walk continues with the next field.
                        logger.error("---------------------------------".substring(0, level * 2) + " "
                            + field.getName() + " = n/a");
                    }
                }
            }
            else if (item instanceof Collection)
            {
                // Each element is printed and then walked one level deeper, so nested collections
                // show up as ever more indented lines.
                final Collection< ? > collItem = (Collection< ? >) item;
                for (Object element : collItem)
                {
                    logger.debug("---------------------------------".substring(0, level * 2) + " " + element);
                    run(level + 1, element);
                }
            }
            else if (item instanceof ValueMap)
            {
                // Entries are printed as key = value, and only the value is walked further; keys
                // are never descended into.
                final ValueMap map = (ValueMap) item;
                for (Map.Entry< ? , ? > entry : map.allEntries())
                {
                    logger.debug("---------------------------------".substring(0, level * 2) + " " + entry.getKey() + " = "
                        + entry.getValue());

                    run(level + 1, entry.getValue());
                }
            }
            // types that are not dumped
            else if (item == null
                || item instanceof UniversalSizeValue
                || item instanceof DynamicEnum
                || item instanceof Enum
                || item.getClass().getPackage().getName().equals("java.lang"))
                ;
            else
                logger.error("---------------------------------".substring(0, level * 2) + " unknown data type");
        }
    }
}
