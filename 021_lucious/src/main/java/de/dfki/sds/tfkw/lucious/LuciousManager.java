package de.dfki.sds.tfkw.lucious;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuciousManager implements LuciousPushUpdateBroker {

	// logging
	private static Logger logger = LoggerFactory.getLogger(LuciousManager.class);
	private static String LOG_ABBRV = "LucMgr";

	// file and directory names
	private static final String INDEX_DIRECTORY_PREFIX = "idx_";

	// defaults
	private static final long DEFAULT_PULL_UPDATE_FREQUENCY = 10000l;
	private static final int DEFAULT_PULL_UPDATE_MAX_BATCH_SIZE = 100;

	// saved settings keys
	private static final String SETTING_AUTO_OP_IDS = "general.autoopids";
	private static final String SETTING_AUTO_MODE = "general.automode";
	private static final String SETTING_PULL_MODE = "general.pullmode";
	private static final String SETTING_DEFERRED_PULL_TO_PUSH_MODE_SWITCH = "general.deferred.pull.to.push.mode.switch";
	private static final String SETTING_DEFERRED_PUSH_TO_PULL_MODE_SWITCH = "general.deferred.push.to.pull.mode.switch";
	private static final String SETTING_PULL_UPDATE_FREQUENCY = "general.pullupdate.frequency";
	private static final String SETTING_PULL_UPDATE_MAX_BATCH_SIZE = "general.pullupdate.maxbatchsize";
	private static final String SETTING_PROPERTY_FILTER = "general.property.filter";
	private static final String SETTING_PROPERTY_FILTERMODE = "general.property.filtermode";

	// property filter modes
	private static final int PROPERTY_FILTERMODE_OFF = 0;
	private static final int PROPERTY_FILTERMODE_WHITELIST = 1;
	private static final int PROPERTY_FILTERMODE_BLACKLIST = 2;

	// saved runtime values keys
	private static final String OVERALL_LAST_OP = "lastop.overall";
	private static final String LAST_RECEIVED_OP = "last.received.op";
	private static final String INDEX_MODE = "mode.index";
	private static final String INDEX_LAST_OP = "lastop.index";

	// index modes
	private static final int INDEX_MODE_UNKNOWN = 0;
	private static final int INDEX_MODE_QUERYABLE = 1;
	private static final int INDEX_MODE_UPDATING = 2;

	// general settings
	private LuciousConfig config;

	// index settings
	private int indexNumber;
	private Path indexDirectory;
	private Analyzer analyzer;
	private LuciousNormalizer normalizer;

	// database
	private DatabaseManager dbMgr;

	// managed indexes
	/*
	 * These are permanently managed indexes.
	 * indexes[0] is for auto (== stream) mode.
	 * indexes[1] is for auto (== stream) mode.
	 * In manual/direct replication mode indexes[1] is not used.
	 */
	private LuciousIndex indexes[];
	/*
	 * These point to the currently "queryable"/"readable" and 
	 * "updateable"/"writable" indexes.
	 * In case of replication mode is used as LoadBalancer.
	 * In case of manual/direct mode only the first index (the index 0),
	 * is updated and queried.
	 * Their state is persisted in database (in auto mode).
	 * In manual mode persisted mode is stored but not used at start up.
	 */
	private LuciousIndex currentQueryIndex;
	private LuciousIndex currentUpdateIndex;

	// background thread(s) for handling of incremental auto updates
	private volatile boolean permissionToRunAutoUpdateThread;
	private volatile boolean autoUpdateThreadBusy;
	private Thread autoUpdateThread;
	private Thread pullUpdatePingThread;
	private volatile LuciousPullUpdateBroker pullUpdateBroker;
	// sync objects
	private Object autoUpdateSyncObject = new Object();
	private Object modeSwitchSyncObject = new Object();
	private Object filterSyncObject = new Object();

	// saved settings
	/*
	 * Property filter.
	 * In auto mode changes are saved in database.
	 * In manual mode it is just for temporary use.
	 */
	private Set<Integer> propertyFilter = null;
	/*
	 * Flag for use of opCodes as ids in requests.
	 * !!! Not implemented !!!
	 * Will be ignored now.
	 */
	private boolean autoOpCodes = false;
	/*
	 * Flag to switch between manual and auto indexing mode.
	 * Changes must be saved in database.
	 */
	private boolean autoMode = false;
	/*
	 * Flag to switch between pull and push mode.
	 * Only in auto(=stream) mode.
	 */
	private volatile boolean pullMode = false;
	/*
	 * Flags for switching from autoMode/pullMode to autoMode/pushMode
	 * and vica verca if there are pending operations but pull/push mode 
	 * should be changed.
	 */
	private boolean deferredPullToPushModeSwitch = false;
	private boolean deferredPushToPullModeSwitch = false;
	/*
	 * Highest operation id that was applied to any index.
	 * Changes must be saved in database.
	 */
	private long overallLastOp = 0l;
	/*
	 * Highest operation id that came in push mode or 
	 * highest operation id we know of that is on server in pull mode.
	 * Changes must be saved in database.
	 */
	private long lastReceivedOp = 0l;
	/*
	 * Frequency of triggering pending update pinging thread.
	 * Unit is milliseconds.
	 * Changes must be saved in database. 
	 */
	private long pullUpdateFrequency = DEFAULT_PULL_UPDATE_FREQUENCY;
	/*
	 * Maximum number of updates the diff query is allowed 
	 * to return for a single pull update.
	 * Changes must be saved in database. 
	 */
	private int pullUpdateMaxBatchSize = DEFAULT_PULL_UPDATE_MAX_BATCH_SIZE;
	/*
	 * Property filter mode.
	 * Changes must be saved in database. 
	 */
	private int propertyFilterMode = PROPERTY_FILTERMODE_OFF;

	
	boolean doAutoUpdatesCalled = false;
	boolean doPullUpdatePingsCalled = false;

	



	/*
	 * Constructors
	 */


	/**
	 * Make sure that on its first call a directory containing 
	 * a lucene index is found at the given path/directory from config.
	 * If you want to populate the index later on you can use this
	 * empty index directly since it will be queryable (and updateable)
	 * right after instantiation.
	 * 
	 * @param config Config, see LuciousConfig.
	 * @param analyzer Pass an analyzer that fits your data and your use cases, see {@link Analyzer Analyzer}.
	 * 
	 * 
	 */
	public LuciousManager(LuciousConfig config, Analyzer analyzer) throws Exception {
		this(config, analyzer, null);
	}

	/**
	 * Make sure that on its first call a directory containing 
	 * a lucene index is found at the given path/directory from config.
	 * If you want to populate the index later on you can use this
	 * empty index directly since it will be queryable (and updateable)
	 * right after instantiation.
	 * An additional normalizer can be passed that is supposed to be
	 * called for all updates coming through LuciousManager.
	 * 
	 * @param config Config, see LuciousConfig.
	 * @param analyzer Pass an analyzer that fits your data and your use cases, see {@link Analyzer Analyzer}.
	 * @param normalizer Pass a normalizer, see {@link LuciousNormalizer LuciousNormalizer}.
	 * 
	 * 
	 */
	public LuciousManager(LuciousConfig config, Analyzer analyzer, LuciousNormalizer normalizer) throws Exception {
		this.config = config;
		this.indexNumber = this.config.getIndexNumber();
		// Every other part assumes exactly indexes 0 and 1, for example the per-index pending
		// counts and the update/query swap.
		if (this.indexNumber != 2) {
			logger.error("[{}] initializing LuciousManager failed due to given indexNumber: it is {} but must be 2", LOG_ABBRV, this.indexNumber);
			throw new RuntimeException("initializing LuciousManager failed due to given indexNumber: it is "+ this.indexNumber +" but must be 2");
		}
		this.indexDirectory = Path.of(config.getIndexPath());
		this.indexDirectory.toFile().mkdirs();
		this.analyzer = analyzer;
		this.normalizer = normalizer;
		
		this.indexes = new LuciousIndex[this.indexNumber];

		// Checked before DatabaseManager is created, so the answer reflects the disk state before
		// opening. Defaults are written only for a new store, and loadSettingsFromDB parses every
		// key without null checks.
		boolean dbFileExisted = DatabaseManager.getDatabaseFile(this.config.getIndexPath()).exists();

		this.dbMgr = new DatabaseManager(this.config.getIndexPath());

		if (!dbFileExisted) {			
			bootstrapSettings();
		}
		
		Map<String, String> settings = loadSettingsFromDB();

		// create/init indexes
		File idxDir = null;
		int[] indexMode = new int[indexNumber];
		long lastOp = -1;
		for (int i = 0; i < this.indexNumber; i++) {
			idxDir = this.indexDirectory.resolve(
					new StringBuilder(INDEX_DIRECTORY_PREFIX).append(i).toString()
			).toFile();
			// Keys are built as prefix plus index number, for example "mode.index0" and
			// "lastop.index1". A missing key throws NumberFormatException.
			indexMode[i] = Integer.parseInt( settings.get(new StringBuilder(INDEX_MODE).append(i).toString()) );
			lastOp = Long.parseLong( settings.get(new StringBuilder(INDEX_LAST_OP).append(i).toString()) );
			if (!idxDir.exists()) {
				// index directory does not exist
				idxDir.mkdirs();
				indexMode[i] = INDEX_MODE_QUERYABLE; // a new index is empty and can be queried at once
				this.indexes[i] = new LuciousIndex(this, i, idxDir.getAbsolutePath(), analyzer, indexMode[i], lastOp, config.isExceptionOnMissInDocumentDeletion());
				this.indexes[i].reset(); // TODO: good idea?
			} else {
				// index directory already exists
				this.indexes[i] = new LuciousIndex(this, i, idxDir.getAbsolutePath(), analyzer, indexMode[i], lastOp, config.isExceptionOnMissInDocumentDeletion());
				// Cache files are keyed by operation id (see keepIDs in doAutoUpdates), so this
				// loads the one matching the persisted last op of this index.
				String cacheFileName = new StringBuilder(64).append(LuciousIndex.FILE_CACHE_PREFIX).append(this.indexes[i].getLastOpID()).append(LuciousIndex.FILE_CACHE_SUFFIX).toString();
				this.indexes[i].init(cacheFileName);
			}
		}
		
		// keep the queryable mode of new indexes for a reopen
		this.dbMgr.updateSettings(getSettingsMap(true, false));

		// set current indexes
		if (indexMode[0] == INDEX_MODE_QUERYABLE) {
			synchronized (this.modeSwitchSyncObject) {
				this.currentQueryIndex = this.indexes[0];
				this.currentUpdateIndex = null;
			}
		} else if (indexMode[1] == INDEX_MODE_QUERYABLE) {
			synchronized (this.modeSwitchSyncObject) {
				this.currentQueryIndex = this.indexes[1];
				this.currentUpdateIndex = null;
			}
		}

		// switch to manual mode initially
		// ATTENTION: we do not autoUpdate initially! 
		if (autoMode) {
			autoMode = false;
			this.dbMgr.updateSetting(SETTING_AUTO_MODE, "false");
		}

	}





	/*
	 * Mode switches
	 */

	public synchronized void activatePushMode() throws Exception {
		// Only acts in pull mode. In auto mode with pending operations the switch is persisted as
		// deferred and done by the auto update thread once it runs out of work.
		if (this.pullMode) {
			
			if (this.autoMode) {
				// check for pending operations
				int numPending = this.dbMgr.getNumberOfPendingOperations(this.indexNumber);
				if (numPending > 0) {
					// defer mode switch
					this.deferredPullToPushModeSwitch = true;
					this.dbMgr.updateSetting(SETTING_DEFERRED_PULL_TO_PUSH_MODE_SWITCH, "true");
					logger.info("[{}] caller tried to activate push mode in auto mode while there are still pending operations from pull mode ==> deferring mode switch", LOG_ABBRV);
				} else {
					// directly switch
					this.pullMode = false;
					this.dbMgr.updateSetting(SETTING_PULL_MODE, "false");
				}
				
			} else { // manual mode
				this.pullMode = false;
				this.dbMgr.updateSetting(SETTING_PULL_MODE, "false");
				
			}

		}
	}

	/**
	 * Calling this while already in pull mode throws. In auto mode with pending operations the
	 * switch is deferred like in activatePushMode.
	 */
	public synchronized void activatePullMode(LuciousPullUpdateBroker broker) throws Exception {
		if (!this.pullMode) {

			if (this.autoMode) {
				// check for pending operations
				int numPending = this.dbMgr.getNumberOfPendingOperations(this.indexNumber);
				if (numPending > 0) {
					// defer mode switch, keeping the broker for it
					this.pullUpdateBroker = broker;
					this.deferredPushToPullModeSwitch = true;
					this.dbMgr.updateSetting(SETTING_DEFERRED_PUSH_TO_PULL_MODE_SWITCH, "true");
					logger.info("[{}] caller tried to activate pull mode in auto mode while there are still pending operations from push mode ==> deferring mode switch", LOG_ABBRV);
				} else {
					// directly switch, keeping the broker first
					this.pullUpdateBroker = broker;
					this.pullMode = true;
					this.dbMgr.updateSetting(SETTING_PULL_MODE, "true");
					// activate pull update pinging since in auto mode
					if (this.autoMode) {
						initPullUpdatePingThread();
					}
				}

			} else { // manual mode
				// keep broker
				this.pullUpdateBroker = broker;
				this.pullMode = true;
				this.dbMgr.updateSetting(SETTING_PULL_MODE, "true");
				// in manual mode we do not care for pull update pinging thread
			}

		} else {
			/*
			 * Theoretically we could swap the pullUpdateBroker here.
			 * This means stopping the autoUpdate thread.
			 * Make sure to set the right flags (for getting restarted
			 * or switching to manual). Perform the swap while break is needed.
			 * Then resume the thread.
			 * This could be useful if the pull update broker shall be 
			 * a failover pool (that could be swapped after
			 * unrecoverable service failures of the current broker).
			 */
			throw new RuntimeException("swapping pull update broker not implemented yet");
		}
	}





	/*
	 * Auto mode
	 */

	public synchronized void stopAutoMode() throws Exception {
		// Permission is revoked first so the loop exits at its next check. An idle thread is woken
		// to see this, and one second later it is interrupted if still alive. This method holds
		// the manager lock the whole time, so synchronized calls such as performUpdate wait.
		// Exceptions are ignored, but auto mode is always persisted as off.
		if (this.autoMode) {
			try {
				if (this.autoUpdateThread != null && this.autoUpdateThread.isAlive()) {				
					this.permissionToRunAutoUpdateThread = false;
					if (!this.autoUpdateThreadBusy) {
						synchronized (this.autoUpdateSyncObject) {
							this.autoUpdateSyncObject.notifyAll();
						}
						Thread.sleep(1000l);
						if (this.autoUpdateThread.isAlive()) {
							this.autoUpdateThread.interrupt();
						}
					} else {
						while (this.autoUpdateThreadBusy) { 
							Thread.sleep(1000l);
						}
						// auto update thread stops gracefully itself
					}
				}
			} catch (Exception ex) {
				// ignore
			} finally {
				this.autoMode = false;
				this.dbMgr.updateSetting(SETTING_AUTO_MODE, "false");
			}
		}
	}

	/**
	 * Starts a thread only when none is alive. initAutoModeThread sets and persists the auto mode
	 * flag.
	 */
	public synchronized void startAutoMode() throws Exception {
		if (!this.autoMode) {
			if (this.autoUpdateThread == null || !this.autoUpdateThread.isAlive()) {
				initAutoModeThread();
			}
		}
	}

	/**
	 * Only has an effect while the auto update thread is waiting. While it is busy in pull mode,
	 * it pulls again anyway before sleeping.
	 */
	public void signalUpdates() {
		if (this.autoMode && this.pullMode) { // only makes sense in this configuration
			synchronized (this.autoUpdateSyncObject) {
				logger.info("[{}] external ping for auto update thread", LOG_ABBRV);
				this.autoUpdateSyncObject.notifyAll();
			}
		}
	}

	@Override
	public synchronized void performUpdate(LuciousIndexUpdates update) throws Exception {
		if (this.pullMode) {
			/*
			 * pull mode==yes ==> this method is used for incrementally pushed updates
			 */
			logger.error("[{}] push update called in pull mode", LOG_ABBRV);
			throw new RuntimeException("push update called in pull mode");
		} else if (this.autoMode) {
			/*
			 * pull mode==no + autoMode==yes ==> this method is used for incrementally pushed updates
			 */
			LuciousIndexUpdateOperation[] ops = update.getOperations();
			if (ops == null || ops.length <= 0) {
				return;
			} else {
				logger.info("[{}] caller pushed {} new updates", LOG_ABBRV, ops.length);
				// remember the last incoming op id
				this.lastReceivedOp = getMaxOperationID(ops);

				// apply filter
				ops = filter(ops).getAcceptedOperations();

				logger.info("[{}] {} updates remain after filtering", LOG_ABBRV, ops != null ? ops.length : 0);

				if (ops != null && ops.length > 0) {
					// store in database
					storeOperationsInDatabase(ops, true);
				} else {
					// remember the last incoming op id in database
					this.dbMgr.updateSetting(LAST_RECEIVED_OP, String.valueOf(this.lastReceivedOp));
				}

				// send ping in any case
				synchronized (this.autoUpdateSyncObject) {
					logger.info("[{}] ping from push update for auto update thread", LOG_ABBRV);
					this.autoUpdateSyncObject.notifyAll();
				}
			}

		} else {
			/*
			 * pull mode==no + autoMode==no ==> this method is used for complete update (=replication)
			 */
			LuciousIndexUpdateOperation[] ops = update.getOperations();
			if (ops == null || ops.length <= 0) {
				return;
			} else {
				// set update index directly
				synchronized (this.modeSwitchSyncObject) {
					// Manual replication writes only into index 0 and clears the query index, so
					// queryResourceIDs throws until finalizeDirectMode is called.
					this.currentUpdateIndex = this.indexes[0];
					this.currentQueryIndex = null;
				}
				logger.info("[{}] caller pushed {} new updates (in manual mode)", LOG_ABBRV, ops.length);
				// remember the last incoming op id
				this.lastReceivedOp = getMaxOperationID(ops);

				// apply filter
				ops = filter(ops).getAcceptedOperations();

				logger.info("[{}] {} updates remain after filtering", LOG_ABBRV, ops != null ? ops.length : 0);

				if (ops != null && ops.length > 0) {
					// direct update
					for (LuciousIndexUpdateOperation op : ops) {
						// Action code 1 adds a document, and any other code deletes.
						if (op.getActionCode() == 1) { // add operation
							this.currentUpdateIndex.addDocDirectly(generateLuceneDocument(op));
						} else {
							this.currentUpdateIndex.delDocDirectly(op.getIdField(), op.getSplID());
						}
					}
					
					// optional commit (we do not make a decision for the caller)
					if (update.isCommit()) {
						this.currentUpdateIndex.commitDirectly();
					}

					// remember the new last update op id
					this.overallLastOp = ops[ops.length -1].getOperationID();

					// finish switching index mode and saving the timestamp
					this.currentUpdateIndex.setLastOp(this.overallLastOp);
					// save new overall last op and the last received op
					Map<String, String> settings = getSettingsMap(true, true);
					settings.put(OVERALL_LAST_OP, String.valueOf(this.overallLastOp));
					settings.put(LAST_RECEIVED_OP, String.valueOf(this.lastReceivedOp));
					this.dbMgr.updateSettings(settings);
				} else {
					// remember the last incoming op id in database
					this.dbMgr.updateSetting(LAST_RECEIVED_OP, String.valueOf(this.lastReceivedOp));
				}
			}
		}
	}

	/*
	 * Manual mode
	 */

	// rebuild cache
	public synchronized boolean isCacheGenerated() throws Exception {
		return this.indexes[0].doCacheFilesExist();
	}

	public synchronized void generateCacheDirectly() throws Exception {
		if (this.autoMode) {
			logger.error("[{}] direct cache generation called in auto mode", LOG_ABBRV);
			throw new RuntimeException("direct cache generation called in auto mode");
		}
		this.indexes[0].rebuildCacheFromLucene();
		this.indexes[0].dumpCacheToDisk();
	}

	// duplicate index
	public synchronized boolean isIndexReplicated() throws Exception {
		// Compares only last operation ids, not index contents.
		return this.indexes[0].getLastOpID() == this.indexes[1].getLastOpID();
	}

	/**
	 * Only allowed in manual mode. Index 0 is copied onto index 1, both are marked queryable, and
	 * the second cache is built from the first cache, not from Lucene.
	 */
	public synchronized void replicateIndexDirectly() throws Exception {
		if (this.autoMode) {
			logger.error("[{}] direct index replication called in auto mode", LOG_ABBRV);
			throw new RuntimeException("direct index replication called in auto mode");
		}

		// duplicate index from first to second, which closes its writer and drops its old files first
		this.indexes[1].reset();
		duplicateIndex(this.indexes[0], this.indexes[1]);
		// update last op
		this.indexes[1].setLastOp(this.indexes[0].getLastOpID());
		// set index modes to queryable
		this.indexes[0].setIndexMode(INDEX_MODE_QUERYABLE);
		this.indexes[1].setIndexMode(INDEX_MODE_QUERYABLE);
		// rebuild second cache based on the first one
		this.indexes[1].rebuildCacheFromOtherCache(this.indexes[0].getCache());
		// save last op
		Map<String, String> settings = getSettingsMap(true, true);
		this.dbMgr.updateSettings(settings);
	}

	/**
	 * Ends direct replication by making index 0 the query index again.
	 */
	public synchronized void finalizeDirectMode() {
		synchronized (this.modeSwitchSyncObject) {
			this.currentQueryIndex = this.indexes[0];
			this.currentUpdateIndex = null;
		}
	}





	/*
	 * Querying
	 */

	/**
	 * Use this method if you need a lot query results.
	 * The returned array contains lucious_id values matching 
	 * the given query and limited by the given limit.
	 * 
	 * @param query The query.
	 * @param limit If you still work with legacy pagination and need to know the maximum result size.
	 * @return An array of lucious_id values.
	 * @throws IOException If query of index files fail.
	 */
	@Deprecated
	public synchronized int[] queryResourceIDs(Query query, int limit) throws IOException {
		QueryOptions options = new QueryOptions();
		options.setLimit(limit);
		options.setResultsAsArray(true);
		QueryResults results = queryResourceIDs(query,options);
		return results.getResultIDsAsArray();
	}

	/**
	 * Use this method if you need a lot query results.
	 * The returned results contain lucious_id values of
	 * the documents matching the given query.
	 * 
	 * @param query The query.
	 * @param options The query options.
	 * @return The query results.
	 * @throws IOException If query of index files fail.
	 */
	public synchronized QueryResults queryResourceIDs(Query query, QueryOptions options) throws IOException {
		// Throws while no index is queryable, for example during direct replication before
		// finalizeDirectMode.
		if (this.currentQueryIndex != null) {
			synchronized (this.modeSwitchSyncObject) {
				return this.currentQueryIndex.queryResourceIDs(query, options);
			}
		}
		throw new RuntimeException("index currently not ready for querying");
	}





	/*
	 * Properties
	 */

	public synchronized void deactivatePropertyFilter() throws Exception {
		synchronized (filterSyncObject) {
			this.propertyFilterMode = PROPERTY_FILTERMODE_OFF;
			this.dbMgr.updateSetting(SETTING_PROPERTY_FILTERMODE, String.valueOf(this.propertyFilterMode));
		}
	}

	public synchronized void activateWhitelistPropertyFilter(int[] ids) throws Exception {
		activatePropertyFilter(true, ids);
	}

	public synchronized void activateBlacklistPropertyFilter(int[] ids) throws Exception {
		activatePropertyFilter(false, ids);
	}





	/*
	 * Miscellaneous
	 */

	/** 
	 * Use this to find out the operation ID of the
	 * last received operation. It is of course 
	 * very useful for pull mode to determine, 
	 * if there is actually something to fetch from 
	 * the server with behind.
	 * 
	 * @return The operation ID of the last received operation.
	 */
	public synchronized long getLastReceivedOpID() {
		return this.lastReceivedOp;
	}

	/**
	 * @return True if there are updates pending.
	 */
	public synchronized boolean hasPendingOperatons() throws Exception {
		return getNumberOfPendingOperatons() > 0;
	}

	/**
	 * @return The number of pending updates.
	 */
	public synchronized int getNumberOfPendingOperatons() throws Exception {
		return this.dbMgr.getNumberOfPendingOperations(this.indexNumber);
	}

	/**
	 * Set the frequency of triggering pending update pinging thread.
	 * Unit is milliseconds.
	 * Changes are saved in database.
	 * Only makes sense with auto and pull mode activated.
	 * 
	 * @param interval Interval in milliseconds.
	 * @throws Exception
	 */
	public synchronized void setPullUpdateFrequency(long interval) throws Exception {
		// The ping thread only reads the frequency between sleeps, so it is restarted to apply a
		// new value at once. The interrupted old thread ends through its catch.
		if (this.pullUpdateFrequency != interval) {
			this.pullUpdateFrequency = interval;
			this.dbMgr.updateSetting(SETTING_PULL_UPDATE_FREQUENCY, String.valueOf(this.pullUpdateFrequency));
			/*
			 * Stop and restart pull update ping thread in order
			 * to apply new frequency immediately.
			 */
			if (this.pullMode) {
				if (this.pullUpdatePingThread != null && this.pullUpdatePingThread.isAlive()) {
					try {
						logger.info("[{}] interrupting old pull update ping thread", LOG_ABBRV);
						this.pullUpdatePingThread.interrupt();
					} catch (Exception ex) {
						// ignore
					}
				}
				this.doPullUpdatePingsCalled = false;
				initPullUpdatePingThread();
			}
		}
	}

	/**
	 * Maximum number of updates the diff query is allowed 
	 * to return for a single pull update.
	 * 
	 * @param batchSize Must be greater than zero.
	 * @throws Exception
	 */
	public synchronized void setPullUpdateMaxBatchSize(int batchSize) throws Exception {
		// The value is stored as given. The javadoc requires it to be greater than zero.
		this.pullUpdateMaxBatchSize = batchSize;
		this.dbMgr.updateSetting(SETTING_PULL_UPDATE_MAX_BATCH_SIZE, String.valueOf(this.pullUpdateMaxBatchSize));
	}

	/**
	 * Delete and reload all indexes, caches and "state files".
	 * 
	 * @throws IOException
	 */
	public synchronized void resetIndex() throws IOException {
		for (int i = 0; i < this.indexNumber; i++) {
			this.indexes[i].reset();
			this.indexes[i].setLastOp(0); // nothing applied yet: a reopen starts with an empty cache, not the old one
		}
		try {
			this.dbMgr.updateSettings(getSettingsMap(false, true));
		} catch (SQLException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * The order matters. The ping thread is stopped first so it stops waking the auto thread.
	 * stopAutoMode then writes a setting, so the database is shut down last.
	 */
	public synchronized void shutdown() throws IOException {
		/*
		 * Shutdown goes hardcore brutal.
		 * We do not aim for a graceful shutdown.
		 * Even remaining slow update operations on the lucene index will be skipped!
		 */
		try {
			if (this.pullUpdatePingThread != null) {
				this.pullUpdatePingThread.interrupt(); // interrupt must be called explicitly in all parallel running scenarios!
			}
		} catch (Exception ex) {
			// ignore
		}
		try {
			if (this.autoMode) {
				stopAutoMode(); // includes calling interrupt on thread
			}
		} catch (Exception ex) {
			// ignore
		}
		try {
			for (LuciousIndex idx : this.indexes) {
				// A single try covers the loop, so an exception from one index skips shutting down
				// the remaining ones.
				idx.shutdown(); // we will not wait for cache dumps!
			}
		} catch (Exception ex) {
			logger.warn("[{}] shutting down indexes caused a problem: {}", LOG_ABBRV, ex.getMessage());
		}
		try {
			if (this.dbMgr != null) {
				this.dbMgr.shutdown();
			}
		} catch (Exception ex) {
			// ignore
		}
	}


	/*
	 * PRIVATE
	 */

	private void initAutoModeThread() throws SQLException {
		// prepare auto update thread
		this.doAutoUpdatesCalled = false;
		this.autoUpdateThread = new Thread(LOG_ABBRV +"@AutoUpdate") {
			@Override
			public void run() {
				try {
					doAutoUpdates();
				} catch (InterruptedException ex) {
					// gracefully stop
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.error("[{}] exception in auto update thread: {}", LOG_ABBRV, ex.getMessage());
				}	
			}
		};
		// Flags are set before start so the loop condition holds on its first check.
		this.autoUpdateThreadBusy = false;
		this.permissionToRunAutoUpdateThread = true;
		this.autoMode = true;
		this.dbMgr.updateSetting(SETTING_AUTO_MODE, "true");
		// start auto update thread
		this.autoUpdateThread.start();
		// pull mode may have been activated in manual mode without a ping thread
		if (this.pullMode) {
			initPullUpdatePingThread();
		}
	}

	/**
	 * The ping loop ends when permission is revoked or pull mode is left. An interrupt during
	 * sleep ends it through the catch.
	 */
	private void initPullUpdatePingThread() {
		// prepare pull update pinging thread
		this.doPullUpdatePingsCalled = false;
		this.pullUpdatePingThread = new Thread(LOG_ABBRV +"@PullUpdatePing") {
			@Override
			public void run() {
				try {
					doPullUpdatePings();
				} catch (Exception ex) {
					// gracefully stop
				}
			}
		};
		// start pull update pinging thread
		this.pullUpdatePingThread.start();
	}

	

	private void doAutoUpdates() throws Exception {
		// A second call on the same thread returns at once. initAutoModeThread resets the flag for
		// each new thread.
		if (this.doAutoUpdatesCalled) {
			return;
		}
		this.doAutoUpdatesCalled = true;
		LuciousIndexUpdates updateInfo = null;
		LuciousIndexUpdateOperation[] ops = null;
		LuciousIndexUpdateQueryOptions queryOptions = null;
		int indexPendingOperationsTotal = -1;
		int[] indexPendingOperationsPerIndex = null;
		long[] idsToConfirm = null;
		boolean waitForUpdates = false;
		Map<String, String> settings = null;
		boolean commitBeforeFirstEverDelete = false;
		long previousLastOp = 0l;
		while (this.permissionToRunAutoUpdateThread) {

			waitForUpdates = false;
			this.autoUpdateThreadBusy = true;
			logger.info("[{}|AutoUpd] auto update thread resumed", LOG_ABBRV);
			indexPendingOperationsTotal = this.dbMgr.getNumberOfPendingOperations(this.indexNumber);

			while (this.permissionToRunAutoUpdateThread && indexPendingOperationsTotal > 0) {

				indexPendingOperationsPerIndex = this.dbMgr.getNumberOfPendingOperationsPerIndex(this.indexNumber);
				logger.info(
						"[{}|AutoUpd] pending updates: {} for index 0 // {} for index 1", 
						LOG_ABBRV, indexPendingOperationsPerIndex[0], indexPendingOperationsPerIndex[1]
				);

				synchronized (this.modeSwitchSyncObject) {
					// The index with more pending operations is updated while the other one serves
					// queries, and a tie picks index 0. For example, with 3 pending for index 0
					// and 5 for index 1, index 1 is updated and index 0 is queried. Pending counts
					// are tracked per index, so each index applies the same operations in its own
					// turn.
					if (indexPendingOperationsPerIndex[0] >= indexPendingOperationsPerIndex[1]) {
						this.currentUpdateIndex = this.indexes[0];
						this.currentQueryIndex = this.indexes[1];
					} else {
						this.currentUpdateIndex = this.indexes[1];
						this.currentQueryIndex = this.indexes[0];
					}
					this.currentUpdateIndex.setIndexMode(INDEX_MODE_UPDATING); // switch current updating index to updating mode
					this.currentQueryIndex.setIndexMode(INDEX_MODE_QUERYABLE); // switch current query index to queryable mode
				}
				// make sure to set index mode correctly in database
				settings = getSettingsMap(true, false);
				this.dbMgr.updateSettings(settings); // could throw exception

				ops = this.dbMgr.getPendingOperationsForIndex(this.currentUpdateIndex.getIndexID());
				logger.info(
						"[{}|AutoUpd] performing {} update operations on index {} ", 
						LOG_ABBRV, ops.length, this.currentUpdateIndex.getIndexID()
				);

				idsToConfirm = new long[ops.length];
				// comitting before first-ever delete operation enables multiple delete operations without call in between
				// however, we must not forget to call commit again since there could still be other operations after this
				commitBeforeFirstEverDelete = false;

				// perform update operations
				for (int i = 0; i < ops.length; i++) {
					if (ops[i].getActionCode() == 1) { // add operation
						this.currentUpdateIndex.addDoc(generateLuceneDocument(ops[i]), ops[i].getSubjectID());
					} else {
						// A delete on an index whose last op id is 0 gets one commit first, and
						// the flag limits this to once per batch. Later deletes in the same batch
						// run without a commit in between, and the commit after the loop is still
						// needed.
						if (this.currentUpdateIndex.getLastOpID() == 0 && !commitBeforeFirstEverDelete) {
							this.currentUpdateIndex.commit(); // to avoid error "org.apache.lucene.index.IndexNotFoundException: no segments* file found"
							commitBeforeFirstEverDelete = true;
						}
						this.currentUpdateIndex.delDoc(ops[i].getIdField(), ops[i].getSplID());
					}
					idsToConfirm[i] = ops[i].getOperationID();
				}

				// commit lucene index
				this.currentUpdateIndex.commit();
				// remember new overall state
				this.overallLastOp = ops[ops.length-1].getOperationID();
				// Read before setLastOp so the cache file of the state this batch started from is
				// still known and kept below as a fallback next to the new one.
				previousLastOp = this.currentUpdateIndex.getLastOpID();
				// set new index state
				this.currentUpdateIndex.setLastOp(this.overallLastOp);
				// persist new cache of current updating index
				this.currentUpdateIndex.dumpCacheToDisk();
				// switch current update index back to queryable mode in order to hand it to load balancing
				this.currentUpdateIndex.setIndexMode(INDEX_MODE_QUERYABLE);

				// update settings in database
				settings = getSettingsMap(true, true);
				settings.put(OVERALL_LAST_OP, String.valueOf(this.overallLastOp));

				// finish 1st iteration
				this.dbMgr.confirmOperationsAndUpdateSettings(idsToConfirm, this.currentUpdateIndex.getIndexID(), settings);
				if (this.pullMode) {
					try {
						this.pullUpdateBroker.confirmUpdates(idsToConfirm);
					} catch (Exception ex) {
						// this is a non-mission critical step
						// tolerate failing confirming updates
						logger.info("[{}|AutoUpd] confirming IDs failed: {}", LOG_ABBRV, ex.getMessage());
					}
				}

				// Only the previous and current cache files survive on disk.
				Set<Long> keepIDs = new HashSet<>();
				keepIDs.add(previousLastOp); // keep previous state cache file
				keepIDs.add(this.overallLastOp); // keep current state cache file
				this.currentUpdateIndex.tidyUpCacheFiles(keepIDs); // remove older cache files from disk
				// The query index stays set, so queries keep working between batches.
				this.currentUpdateIndex = null;

				indexPendingOperationsTotal = this.dbMgr.getNumberOfPendingOperations(this.indexNumber);
			}

			if (this.pullMode) {
				logger.info("[{}|AutoUpd] querying for new updates (pulling)", LOG_ABBRV);
				queryOptions = new LuciousIndexUpdateQueryOptions();
				queryOptions.setIdsFrom((int) this.overallLastOp);
				queryOptions.setMaxChunkSize(this.pullUpdateMaxBatchSize);
				queryOptions.setIgnoreState(false);

				updateInfo = this.pullUpdateBroker.getUpdates(queryOptions);

				if (updateInfo != null) {
					ops = updateInfo.getOperations();
					if (ops != null && ops.length > 0) {
						logger.info("[{}|AutoUpd] pulled {} new updates", LOG_ABBRV, ops.length);

						// remember the last incoming op id
						this.lastReceivedOp = getMaxOperationID(ops);

						// apply filter
						FilteredLuciousIndexUpdateOperations filteredOps = filter(ops);
						ops = filteredOps.getAcceptedOperations();

						logger.info("[{}|AutoUpd] {} updates remain after filtering", LOG_ABBRV, ops != null ? ops.length : 0);

						if (ops != null && ops.length > 0) {
							// store in database
							storeOperationsInDatabase(ops, true);
							// Accepted pulled operations are stored and the loop starts again
							// without waiting, so they are applied right away.
							waitForUpdates = false; // restart next iteration immediately
						} else {
							// remember the last incoming op id in database
							// this line is reached every time we receive a pull update
							// that is coming in for cheap checking for updates
							this.dbMgr.updateSetting(LAST_RECEIVED_OP, String.valueOf(this.lastReceivedOp));
							// wait for updates since all pulls were rejected
							waitForUpdates = true;
						}

						// confirm update pulls that are rejected due to filtering
						if (filteredOps != null && filteredOps.getRejectedOperations() != null && filteredOps.getRejectedOperations().length > 0) {
							this.pullUpdateBroker.confirmUpdates(collectIDs(filteredOps.getRejectedOperations()));
						}

					} else { // update was null or empty
						// wait for updates since nothing was pulled
						waitForUpdates = true;
					}
				} else { // update info was null
					// wait for updates since nothing was pulled
					waitForUpdates = true;
				}
			} else { // pushMode
				// wait for updates since pushMode
				waitForUpdates = true;
			}


			if (waitForUpdates) {

				// The busy flag is cleared only before sleeping. The ping thread skips pings while
				// it is set, and stopAutoMode polls it.
				this.autoUpdateThreadBusy = false;
				logger.info("[{}|AutoUpd] no pending updates", LOG_ABBRV);

				// check for deferred mode switches
				if (this.pullMode) { // possibly deferredPullToPushModeSwitch
					if (this.deferredPullToPushModeSwitch) {
						logger.info("[{}|AutoUpd] deferred pull-to-push mode switch detected ==> switching to push mode", LOG_ABBRV);
						this.pullMode = false;
						this.deferredPullToPushModeSwitch = false;
						this.dbMgr.updateSetting(SETTING_DEFERRED_PULL_TO_PUSH_MODE_SWITCH, "false");
					}
				} else { // pushMode, possibly deferredPushToPullModeSwitch
					if (this.deferredPushToPullModeSwitch) {
						logger.info("[{}|AutoUpd] deferred push-to-pull mode switch detected ==> switching to pull mode", LOG_ABBRV);
						this.pullMode = true;
						this.deferredPushToPullModeSwitch = false;
						this.dbMgr.updateSetting(SETTING_DEFERRED_PUSH_TO_PULL_MODE_SWITCH, "false");
						initPullUpdatePingThread();
						continue; // pull at once: the first ping may come before the wait below and be lost
					}
				}

				// wait
				logger.info("[{}|AutoUpd] auto update thread going to sleep", LOG_ABBRV);
				synchronized (this.autoUpdateSyncObject) {
					// Waits without timeout. It is woken by the ping thread, performUpdate,
					// signalUpdates or stopAutoMode, and an interrupt ends the thread through the
					// catch in run. A stop that came while busy ends the loop without waiting, and
					// operations stored before this lock was taken are applied without waiting.
					if (this.permissionToRunAutoUpdateThread && this.dbMgr.getNumberOfPendingOperations(this.indexNumber) == 0) {
						this.autoUpdateSyncObject.wait();
					}
				}
			}

		}

		// auto update thread has stopped; stopAutoMode waits for the busy flag to clear
		this.autoUpdateThreadBusy = false;
		logger.debug("[{}|AutoUpd] auto update thread stopped", LOG_ABBRV);

	}

	private void doPullUpdatePings() throws Exception {
		if (this.doPullUpdatePingsCalled) {
			return;
		}
		this.doPullUpdatePingsCalled = true;
		while (this.permissionToRunAutoUpdateThread && this.pullMode) {

			logger.info("[{}|PullUpdPing] pull update pinging thread resumed with interval={} millis", LOG_ABBRV, this.pullUpdateFrequency);
			if (this.autoUpdateThreadBusy) {
				logger.debug("[{}|PullUpdPing] skipping ping since auto update thread already/still busy", LOG_ABBRV);
			} else {
				// ping
				synchronized (this.autoUpdateSyncObject) {
					logger.debug("[{}|PullUpdPing] now pinging auto update thread", LOG_ABBRV);
					this.autoUpdateSyncObject.notifyAll();
				}
			}
			// wait for the configured number of milliseconds
			Thread.sleep(this.pullUpdateFrequency);

		}

		// pull update pinging thread has stopped
		// nothing else to do
		logger.debug("[{}|PullUpdPing] pull update pinging thread stopped", LOG_ABBRV);

	}

	/**
	 * Completed operations are removed before new ones are added, and the last received id is
	 * stored in the same call.
	 */
	private void storeOperationsInDatabase(LuciousIndexUpdateOperation[] ops, boolean deleteOldOpsFirst) throws SQLException {
		if (deleteOldOpsFirst) {
			// remove completed operations
			this.dbMgr.removedCompletedOperations(this.indexNumber);
		}
		// prepare settings
		Map<String, String> settings = getSettingsMap(false, false);
		settings.put(LAST_RECEIVED_OP, String.valueOf(this.lastReceivedOp)); // ==> saving last received op id

		// store in database
		this.dbMgr.addOperationsAndUpdateSettings(ops, settings);
	}

	/**
	 * Keys look like "mode.index0" and "lastop.index1". With both flags false an empty mutable map
	 * is returned for the caller to fill.
	 */
	private Map<String, String> getSettingsMap(boolean addIndexModes, boolean addLastOps) throws SQLException {
		Map<String, String> settings = new HashMap<>();
		if (addIndexModes || addLastOps) {
			for (int i = 0; i < this.indexNumber; i++) {
				if (addIndexModes) {
					settings.put(new StringBuilder(INDEX_MODE).append(i).toString(), String.valueOf(this.indexes[i].getIndexMode()));
				}
				if (addLastOps) {
					settings.put(new StringBuilder(INDEX_LAST_OP).append(i).toString(), String.valueOf(this.indexes[i].getLastOpID()));
				}
			}
		}
		return settings;
	}

	/**
	 * Both indexes start in UNKNOWN mode with last op equal to the overall last op, which is 0
	 * from the field initializer.
	 */
	private void bootstrapSettings() throws SQLException {
		Map<String, String> initialSettings = new HashMap<>();
		initialSettings.put(SETTING_AUTO_OP_IDS, String.valueOf(this.autoOpCodes));
		initialSettings.put(SETTING_AUTO_MODE, String.valueOf(this.autoMode));
		initialSettings.put(SETTING_PULL_MODE, String.valueOf(this.pullMode));
		initialSettings.put(SETTING_PROPERTY_FILTER, savePropertyFilter(this.propertyFilter));
		initialSettings.put(SETTING_PROPERTY_FILTERMODE, String.valueOf(this.propertyFilterMode));
		initialSettings.put(SETTING_PULL_UPDATE_FREQUENCY, String.valueOf(this.pullUpdateFrequency));
		initialSettings.put(SETTING_PULL_UPDATE_MAX_BATCH_SIZE, String.valueOf(this.pullUpdateMaxBatchSize));
		initialSettings.put(SETTING_DEFERRED_PULL_TO_PUSH_MODE_SWITCH, String.valueOf(this.deferredPullToPushModeSwitch));
		initialSettings.put(SETTING_DEFERRED_PUSH_TO_PULL_MODE_SWITCH, String.valueOf(this.deferredPushToPullModeSwitch));
		initialSettings.put(OVERALL_LAST_OP, String.valueOf(this.overallLastOp));
		initialSettings.put(LAST_RECEIVED_OP, String.valueOf(this.lastReceivedOp));
		for (int i = 0; i < this.indexNumber; i++) {
			initialSettings.put(new StringBuilder(INDEX_MODE).append(i).toString(), String.valueOf(INDEX_MODE_UNKNOWN));
			initialSettings.put(new StringBuilder(INDEX_LAST_OP).append(i).toString(), String.valueOf(this.overallLastOp));
		}
		this.dbMgr.bootstrapSettings(initialSettings);
	}

	/**
	 * The stored auto and pull mode values are read but not used, so the manager always starts in
	 * manual push mode.
	 */
	private Map<String, String> loadSettingsFromDB() throws SQLException {
		Map<String, String> settings = this.dbMgr.getAllSettings();

		String tmp;

		tmp = settings.get(SETTING_AUTO_OP_IDS);
		this.autoOpCodes = Boolean.parseBoolean(tmp);

		tmp = settings.get(SETTING_AUTO_MODE);
		
		this.autoMode = false; // start up always in manual mode

		tmp = settings.get(SETTING_PULL_MODE);
		
		this.pullMode = false; // start up always in push mode

		tmp = settings.get(SETTING_PROPERTY_FILTER);
		this.propertyFilter = loadPropertyFilter(tmp);

		tmp = settings.get(SETTING_PROPERTY_FILTERMODE);
		this.propertyFilterMode = Integer.parseInt(tmp);

		tmp = settings.get(SETTING_PULL_UPDATE_FREQUENCY);
		this.pullUpdateFrequency = Long.parseLong(tmp);

		tmp = settings.get(SETTING_PULL_UPDATE_MAX_BATCH_SIZE);
		this.pullUpdateMaxBatchSize = Integer.parseInt(tmp);

		tmp = settings.get(OVERALL_LAST_OP);
		this.overallLastOp = Long.parseLong(tmp);

		tmp = settings.get(LAST_RECEIVED_OP);
		this.lastReceivedOp = Long.parseLong(tmp);


		return settings;
	}

	/**
	 * Null or empty ids clear the set, and filter() then accepts everything even in whitelist
	 * mode. Duplicate ids collapse. Mode and set are persisted in one call.
	 */
	private void activatePropertyFilter(boolean whitelist, int[] ids) throws Exception {
		synchronized (this.filterSyncObject) {
			if (ids == null || ids.length == 0) {
				this.propertyFilter = null;
			} else {
				Set<Integer> propFilter = new HashSet<>();
				for (int id: ids) {
					propFilter.add(id);
				}
				this.propertyFilter = propFilter;
			}
			if (whitelist) {
				this.propertyFilterMode = PROPERTY_FILTERMODE_WHITELIST;
			} else {
				this.propertyFilterMode = PROPERTY_FILTERMODE_BLACKLIST;
			}
			Map<String, String> settings = getSettingsMap(false, false);
			settings.put(SETTING_PROPERTY_FILTERMODE, String.valueOf(this.propertyFilterMode));
			settings.put(SETTING_PROPERTY_FILTER, savePropertyFilter(this.propertyFilter));
			this.dbMgr.updateSettings(settings);
		}
	}


	/**
	 * A non-numeric token throws NumberFormatException.
	 */
	private Set<Integer> loadPropertyFilter(String s) {
		if (s == null || s.length() == 0) {
			return null;
		} else {
			Set<Integer> result = new HashSet<>();
			StringTokenizer sToken = new StringTokenizer(s, ",");
			while (sToken.hasMoreTokens()) {
				result.add(Integer.parseInt(sToken.nextToken()));
			}
			return result;
		}
	}

	/**
	 * Comma separated, for example {3, 7} gives "3,7" in HashSet order. Null or empty gives "",
	 * which loadPropertyFilter maps back to null.
	 */
	private String savePropertyFilter(Set<Integer> ids) {
		if (ids == null || ids.size() == 0) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder(256);
			for (Integer id : ids) {
				sb.append(id).append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		}
	}


	/**
	 * Relies on the array being sorted by ascending operation id. An empty array would throw, so
	 * callers check the length first.
	 */
	private long getMaxOperationID(LuciousIndexUpdateOperation[] ops) {
		return ops[ops.length -1].getOperationID();
	}

	/**
	 * With the filter mode off or an empty id set, all operations are accepted and the rejected
	 * array stays unset. Otherwise operations are split by property id, and an empty side is left
	 * null instead of an empty array, which is why callers check for null. Whitelist {4} with
	 * properties 4 and 5 gives accepted [4] and rejected [5].
	 */
	private FilteredLuciousIndexUpdateOperations filter(LuciousIndexUpdateOperation[] ops) {
		FilteredLuciousIndexUpdateOperations result = new FilteredLuciousIndexUpdateOperations();
		synchronized (this.filterSyncObject) {
			if (this.propertyFilterMode == PROPERTY_FILTERMODE_OFF) {
				result.setAcceptedOperations(ops);
			} else {
				if (this.propertyFilter == null || this.propertyFilter.size() == 0) {
					result.setAcceptedOperations(ops); // no filter terms set
				} else {
					List<LuciousIndexUpdateOperation> acceptedOps = new LinkedList<>();
					List<LuciousIndexUpdateOperation> rejectedOps = new LinkedList<>();
					if (this.propertyFilterMode == PROPERTY_FILTERMODE_WHITELIST) {
						for (LuciousIndexUpdateOperation op : ops) {
							if (this.propertyFilter.contains(op.getPropertyID())) {
								acceptedOps.add(op);
							} else {
								rejectedOps.add(op);
							}
						}
					} else {
						// blacklist
						for (LuciousIndexUpdateOperation op : ops) {
							if (!this.propertyFilter.contains(op.getPropertyID())) {
								acceptedOps.add(op);
							} else {
								rejectedOps.add(op);
							}
						}
					}
					if (acceptedOps.size() > 0) {
						result.setAcceptedOperations(acceptedOps.toArray(new LuciousIndexUpdateOperation[acceptedOps.size()]));
					}
					if (rejectedOps.size() > 0) {
						result.setRejectedOperations(rejectedOps.toArray(new LuciousIndexUpdateOperation[rejectedOps.size()]));
					}
				}
				
			}
		}
		return result;
	}

	/**
	 * Returns null, not an empty array, for no operations.
	 */
	private long[] collectIDs(LuciousIndexUpdateOperation[] ops) {
		if (ops == null || ops.length == 0) {
			return null;
		} else {
			long[] result = new long[ops.length];
			for (int i = 0; i < ops.length; i++) {
				result[i] = ops[i].getOperationID();
			}
			return result;
		}
	}

	/**
	 * Errors are logged and rethrown, so the caller does not go on after a failed copy.
	 */
	private void duplicateIndex(LuciousIndex from, LuciousIndex to) {
		try {
			File sourceDirectory = new File(from.getIndexPathAsString());
			File targetDirectory = new File(to.getIndexPathAsString());
			targetDirectory.mkdirs();
			FileUtils.copyDirectory(sourceDirectory, targetDirectory);
		} catch (Exception ex) {
			logger.error(
					"[{}] index duplication from {} to {} failed: {}", 
					LOG_ABBRV, from.getIndexID(), to.getIndexID(), ex.getMessage()
			);
			throw new RuntimeException("index duplication from " + from.getIndexID() + " to " + to.getIndexID() + " failed", ex);
		}
	}

	/**
	 * The operation is changed in place: the normalized literal is set before the document is
	 * built. Without a normalizer the operation is left untouched.
	 */
	private Document generateLuceneDocument(LuciousIndexUpdateOperation op) {
		if (this.normalizer != null) {
			String literalNormalized = this.normalizer.normalize(op.getLiteral());
			op.setLiteralNormalized(literalNormalized);
			op.setNormalize(true);
		}
		return op.generateLuceneDocument();
	}




	/*
	 * Debugging related
	 */

	public synchronized String verifyCache(int index) throws IOException {
		if (index < 0 || index >= this.indexNumber) {
			throw new RuntimeException("invalid index number");
		}
		return this.indexes[index].verifyCache();
	}

	public synchronized String getIndexSegmentsInfo(int index) throws IOException {
		if (index < 0 || index >= this.indexNumber) {
			throw new RuntimeException("invalid index number");
		}
		return this.indexes[index].getIndexSegmentsInfo();
	}




	/*
	 * Test area
	 */

	public static void main(String[] args) throws Exception {

		// config
		LuciousConfig lucConfig = new LuciousConfig();
		lucConfig.setIndexPath("/media/veracrypt3/lucious_index");

		// analyzer
		StandardAnalyzer analyzer = new StandardAnalyzer();

		// main class
		LuciousManager lucMgr = new LuciousManager(lucConfig, analyzer);

		// test
		TestScenarioExecutor tester = new TestScenarioExecutor(lucMgr);
		tester.testPullMode();

		Thread.sleep(5000l);
		lucMgr.shutdown();

	}




}
