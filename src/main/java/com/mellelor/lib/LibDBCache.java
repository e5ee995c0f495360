/*
 * Keeps a local SQLite copy of server records (products, suppliers, clients, stores, accounts,
 * staff, registers and pending local objects), each stored as raw JSON in a table of one shared
 * five-column shape, and hands the parsed objects to UtilsNetwork. Work is driven by a FIFO of
 * integer operation codes: addOperation appends a code, handleMessage starts the code at the head,
 * and each operation ends by sending its own code back to the handler, which removes the head and
 * starts the next one. Heavy steps run on minimum-priority threads, while network pages arrive
 * through UtilsHttpHelper callbacks and are written inside transactions. The shared cachedObjects
 * map is the scratch area an operation clears, fills and then publishes, and one progress
 * notification follows the operation at the head.
 */
package com.mellelor.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjLocal;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.jobs.SaveAccountJob;
import com.mellelor.jobs.SaveClientJob;
import com.mellelor.jobs.SaveDocJob;
import com.mellelor.jobs.SaveOrderJob;
import com.mellelor.jobs.SaveProductJobForLocal;
import com.mellelor.jobs.SaveStoreJob;
import com.mellelor.jobs.SaveSupplierJob;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsLog;
import com.mellelor.utils.UtilsNetwork;
import com.mellelor.utils.UtilsNotification;
import com.mellelor.utils.UtilsTimeProvider;
import com.mellelor.utils.WeakHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the SQLiteOpenHelper of the cache database and as the Handler.Callback of its own
 * handler, so schema callbacks from the helper become queued operation codes instead of running
 * SQL directly.
 */
public class LibDBCache extends SQLiteOpenHelper implements Handler.Callback {

    /**
     * == == == == == == == == == == == == == == == == == == == == == == == == ==
     * == == == == = private fields = == == == == == == == == == == == == == == =
     * == == == == == == == == == == == == == == == == == == == ==
     */

    private static Context appContext;
    /**
     * Shared by every instance because it is static; creating another LibDBCache overwrites it,
     * along with appContext and databaseName. readTable and getLastUpdateTime reopen it through
     * getWritableDatabase when it has been closed.
     */
    private static SQLiteDatabase database;
    /**
     * Scratch map from object id to parsed object that the running operation clears, fills and
     * then hands to UtilsNetwork in notifyStatus. Queued operations run one at a time, so they
     * take turns with it; fetchProducts and fetchClients also use its size as the next page offset
     * and its emptiness to detect the first page.
     */
    private HashMap cachedObjects = new HashMap<>();
    /**
     * Name given to the constructor; eraseDatabase deletes the file by this name and
     * getOpenDatabaseName reports it while the connection is open.
     */
    private static String databaseName = "";
    private static final String TAG = LibDBCache.class.getSimpleName();
    /**
     * Rows per page when fetching products changed since lastSyncTime; fetchUpdatedProducts moves
     * its offset forward by exactly this amount.
     */
    private int pageSize = 1000;
    /**
     * Rows per page for full product and client downloads; a page of exactly this length means
     * more may follow. readTable reads twice this many rows per query.
     */
    private int batchLimit = 5000;
    /**
     * Newest obj_update found in the product table, read in case 202 and used as the lower bound
     * of the incremental fetch; zero means the table is empty and a full download runs instead.
     */
    private long lastSyncTime = 0;

    /**
     * Last background thread started from handleMessage; the queue does not wait on it, completion
     * is signalled only through handler messages.
     */
    private Thread worker = null;
    /**
     * Delivers operation codes back to handleMessage; each operation finishes with a
     * sendEmptyMessage of its own code so the queue can move on.
     */
    private WeakHandler handler = new WeakHandler(this);

    /**
     * FIFO of Integer operation codes; index 0 is the operation currently running. It is removed
     * only when a message carrying the same code arrives, so an operation that does not report
     * back holds up every code queued behind it.
     */
    private ArrayList operationStack = new ArrayList();
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fixed for the life of this instance, so each updateNotification replaces the previous
     * progress notification and cancelNotification in handleMessage removes it.
     */
    private int notificationId;


    /**
     * == == == == == == == == == == == == == == == == == == == == == == == == ==
     * == == == == = public methods = == == == == == == == == == == == == == == ==
     * == == == == == == == == == == == == == == == == == == == == == == == == ==
     */

    public LibDBCache(Context context, String database_name, int database_version) {
        super(context, database_name, null, database_version);
        UtilsLog.logVerbose(TAG, "Constructor");
        appContext = context;
        // getWritableDatabase may call onCreate, onUpgrade or onDowngrade, which only queue codes
        // 102 and 103; the tables are built later by those queued operations, not within this
        // call. Instance fields are already initialised after super(), so addOperation can use
        // operationStack and handler at this point.
        database = this.getWritableDatabase();
        databaseName = database_name;
        // Built once and reused by updateNotification, which overwrites its title, text and icons
        // for each operation.
        this.notificationBuilder = new NotificationCompat.Builder(appContext, "notification_channel_location");
        this.notificationId = UtilsNotification.nextNotificationId();
    }

    /**
     * Returns the name only while the shared connection is open and an empty string after
     * closeDatabase, for example once operation 104 has run.
     */
    public String getOpenDatabaseName() {
        if (database.isOpen()) {
            return databaseName;
        }
        return "";
    }

    /**
     * True once any instance has stored a connection in the static field, even if that connection
     * has since been closed.
     */
    public boolean isInitialized() {
        return database != null;
    }

    /**
     * Reflects the shared static connection; the page writers and fetchProductById check it first
     * and skip their work when the database has been closed.
     */
    public boolean isDatabaseOpen() {
        return database.isOpen();
    }

    /**
     * Deletes the pending local object on a minimum-priority thread and then removes it from
     * UtilsNetwork with broadcasting on. The true result is returned as soon as the thread starts,
     * before the delete runs; failures are only printed, and an id with no row simply deletes
     * nothing.
     */
    public boolean deleteLocal(final String obj_id) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database.delete("local", "obj_id = ?", new String[]{obj_id});
                    UtilsNetwork.removeLocal(obj_id, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        });
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        return true;
    }

    /**
     * Inserts or updates the local row for this object on a background thread and then pushes the
     * object to UtilsNetwork. Like deleteLocal it returns true before the write happens and only
     * prints any exception.
     */
    public boolean saveLocal(final CstObjLocal _obj) {

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("_update", UtilsTimeProvider.getNowSeconds());
                    cv.put("obj_id", _obj.getObjectId());
                    cv.put("obj_update", _obj.getDate());
                    cv.put("obj_data", _obj.toJson().toString());
                    // Update-then-insert keeps one row per obj_id: an object already stored gives
                    // updCount 1 and is overwritten in place, a new one gives 0 and is inserted.
                    // _update records the save time in seconds and obj_update the object's own
                    // date.
                    int updCount = database.update("local", cv, "obj_id = ?",
                            new String[] { _obj.getObjectId() });
                    if (updCount == 0) {
                        database.insert("local", null, cv);
                    }

                    Log.v(TAG, "BROADCAST IS >>>" + (true));
                    Log.v(TAG, "_obj.createJSONObject().toString() >>>" + _obj.toJson().toString());

                    // no broadcast while the local table is being synchronized (804)
                    boolean broadcast = operationStack.isEmpty() || !((int) operationStack.get(0) == 804);
                    Log.v(TAG, "BROADCAST IS >>>" + (broadcast));
                    // Example: a save made while 804 heads the queue reaches UtilsNetwork with
                    // broadcast false; with an empty queue or any other head it is true. The cast
                    // relies on every queued element being an Integer, which addOperation ensures.
                    UtilsNetwork.putLocal(_obj, broadcast);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
        return true;
    }

    /**
     * Downloads one product by id and, when the response has status true, stores its data object
     * in the product table on a background thread and pushes the saved product to UtilsNetwork. It
     * sits outside the operation queue: it neither touches cachedObjects nor sends a completion
     * code, and errors are only logged.
     */
    public void fetchProductById(String id) {

        UtilsHttpHelper.ResponseJSON rsl = new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(TAG, message);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                if (jo != null && jo.optBoolean("status", false)) {
                    // One-element array so the lambda can carry the saved product out of the
                    // transaction block, which has to end before the product is published.
                    CstObjProduct[] _product = new CstObjProduct[1];
                    Thread worker = new Thread(() -> {
                        JSONObject dataArray = jo.optJSONObject("data");
                        // If the database was closed in the meantime, nothing is written or
                        // published.
                        if (LibDBCache.this.isDatabaseOpen()) {
                            LibDBCache.database.beginTransaction();
                            try {
                                CstObjProduct cstObjProduct = saveProduct(dataArray);
                                _product[0] = cstObjProduct;
                                // Without this call endTransaction rolls the insert back. A
                                // product that fails to parse or save leaves _product[0] null, so
                                // nothing is published for it.
                                LibDBCache.database.setTransactionSuccessful();
                            } finally {
                                LibDBCache.database.endTransaction();
                            }

                            if (_product[0] != null) {
                                UtilsNetwork.putProduct(_product[0], true);
                            }

                        }
                    });
                    worker.setPriority(Thread.MIN_PRIORITY);
                    worker.start();
                }
            }

        };
        UtilsHttpHelper.getProduct(TAG, id, rsl);
    }

    /**
     * Drives the queue: each incoming code first cancels the progress notification, then removes
     * the head if the code matches it, and finally starts whatever now heads the queue and shows
     * its notification. Completion codes therefore chain the operations one after another. It
     * returns false only when the queue is empty.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.v(TAG, "handleMessage>>" + msg.what);

        switch (msg.what) {
            // A completed erase (101) or close (104) first asks the handler to drop every pending
            // callback and message, so messages still queued from before are discarded before the
            // queue advances.
            case 101:
            case 104:
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                break;
        }

        // Cancelled for every message; it is shown again below only if another operation is
        // waiting, so an empty queue leaves no notification.
        UtilsNotification.cancelNotification(notificationId);

        Log.v(TAG, "msg.what>>" + msg.what);

        if (operationStack.isEmpty()) {
            return false;
        }
        Log.v(TAG, "operationStack.get(0)>>" + operationStack.get(0));
        Log.v(TAG, "msg.what>>" + msg.what + " == operationStack.get(0)>>" + operationStack.get(0) + " >> " + (((int) operationStack.get(0) == msg.what)));
        // Only a matching code pops the head. The kick message 1 from addOperation matches no real
        // code, so it just starts the head; any other non-matching code restarts the current head,
        // e.g. a 502 arriving while 202 heads the queue runs 202 again.
        if (((int) operationStack.get(0) == msg.what)) {
            operationStack.remove(0);
        }

        if (operationStack.isEmpty()) {
            return true;
        }

        updateNotification((int) operationStack.get(0));

        Log.v(TAG, "notifySyncUpdate>>" + operationStack.get(0));
        // Operation codes: 101-104 database lifecycle, x00 reads a table from the cache,
        // x01/x02 download it from the server, 801-804 work with the local table
        switch ((int) operationStack.get(0)) {
            // Erase: closes the connection, deletes the database file, clears UtilsNetwork and
            // reports 101 at once; the 101 message then pops this operation and drops other
            // pending messages.
            case 101:
                closeDatabase();
                eraseDatabase();
                UtilsNetwork.clearAll();
                Log.v(TAG, "sendEmptyMessage>>" + 101);
                handler.sendEmptyMessage(101);
                break;

            // Drop: all eight tables are dropped on a worker before 102 is reported, so a
            // following 103 starts from no tables.
            case 102:

                worker = new Thread((new Runnable() {
                    @Override
                    public void run() {
                        long start = UtilsTimeProvider.now();
                        Log.v(TAG, "LibCons.CASHE.DB_CLEAR run start>>" + start);
                        dropTables(database);
                        Log.v(TAG, "sendEmptyMessage>>" + 102);
                        handler.sendEmptyMessage(102);
                        long fin = UtilsTimeProvider.now();
                        Log.v(TAG, "LibCons.CASHE.DB_CLEAR run fin>>" + fin);
                        Log.v(TAG, "delta>>" + (fin - start));

                    }
                }));
                worker.setPriority(Thread.MIN_PRIORITY);
                worker.start();
                break;

            // Create: builds all eight tables on a worker; queued by onCreate, and right after 102
            // by onUpgrade and onDowngrade.
            case 103:

                worker = new Thread((new Runnable() {
                    @Override
                    public void run() {
                        long start = UtilsTimeProvider.now();
                        Log.v(TAG, "LibCons.CASHE.DB_CREATE run start>>" + start);
                        createTables(database);
                        Log.v(TAG, "sendEmptyMessage>>" + 103);
                        handler.sendEmptyMessage(103);
                        long fin = UtilsTimeProvider.now();
                        Log.v(TAG, "LibCons.CASHE.DB_CREATE run fin>>" + fin);
                        Log.v(TAG, "delta>>" + (fin - start));

                    }
                }));
                worker.setPriority(Thread.MIN_PRIORITY);
                worker.start();
                break;

            // Close only; unlike 101 the database file is kept and UtilsNetwork is left as it is.
            case 104:
                closeDatabase();
                Log.v(TAG, "sendEmptyMessage>>" + 104);
                handler.sendEmptyMessage(104);
                break;

            // Cache-only loads: rebuild cachedObjects from the matching table and publish it, with
            // no network call. 800 has no table in loadCacheByType, so it publishes nothing and
            // only reports its code.
            case 200:
            case 300:
            case 400:
            case 500:
            case 600:
            case 700:
            case 800:
            case 801:
            case 802:
            case 900:
                runLoadAsync((int) operationStack.get(0));
                break;

            // Full product download from offset 0; clearing cachedObjects first makes
            // saveProductPage empty the product table on the first page.
            case 201:
                cachedObjects.clear();
                fetchProducts(0);
                break;

            case 202:
                cachedObjects.clear();
                // Example: an empty product table gives 0 and takes the first branch; a newest
                // stored obj_update of 1700 fetches only products changed since 1700.
                lastSyncTime = getLastUpdateTime("product");
                if (lastSyncTime == 0) {
                    // Первый запуск — загружаем всё
                    operationStack.set(0, 201);
                    fetchProducts(0);
                } else {
                    // Дозагрузка изменений
                    fetchUpdatedProducts(0);
                }
                break;

            case 301:
            case 302:
                // Supplier download; ResponseListener type 1 writes or reads the supplier table
                // and reports back the request code, 301 or 302, which pops this head. The two
                // codes differ only in whether UtilsNetwork gets the list with broadcast on.
                UtilsHttpHelper.getAllSuppliers(TAG, new ResponseListener(1, (int) operationStack.get(0)));
                break;

            case 401:
            case 402:
                cachedObjects.clear();
                // Clients are paged like products, so cachedObjects is cleared to mark the first
                // page; 401 and 402 both publish with broadcast on through notifyStatus.
                fetchClients(0, (int) operationStack.get(0));
                break;

            case 501:
            case 502:
                // Stores, accounts (601/602) and staff (701/702) follow the supplier pattern with
                // listener types 16, 4 and 8.
                UtilsHttpHelper.getAllStores(TAG, new ResponseListener(16, (int) operationStack.get(0)));
                break;

            case 601:
            case 602:
                UtilsHttpHelper.getAccounts(TAG, new ResponseListener(4, (int) operationStack.get(0)));
                break;

            case 701:
            case 702:
                UtilsHttpHelper.getStaffs(TAG, new ResponseListener(8, (int) operationStack.get(0)));
                break;

            // Empties the local table and the scratch map on a worker; notifyStatus(803) then
            // publishes the empty map to UtilsNetwork and reports 803.
            case 803: {
                worker = new Thread((new Runnable() {
                    @Override
                    public void run() {
                        long start = UtilsTimeProvider.now();
                        Log.v(TAG, "CLEAR LOCAL TABLE run start>>" + start);
                        cachedObjects.clear();
                        clearTable(database, "local");
                        notifyStatus(803);
                        long fin = UtilsTimeProvider.now();
                        Log.v(TAG, "CLEAR LOCAL TABLE run fin>>" + fin);
                        Log.v(TAG, "delta>>" + (fin - start));

                    }
                }));
                worker.setPriority(Thread.MIN_PRIORITY);
                worker.start();
            }
            break;

            // Replays pending local objects: loads them, empties the local table and the
            // UtilsNetwork local list, starts a save job per object, reloads the table, queues
            // fresh downloads of the server tables and finally reports 804. The six codes are
            // added while 804 still heads the queue, so addOperation sends no kick and they run in
            // order only after 804 is popped.
            case 804: {
                worker = new Thread((new Runnable() {
                    @Override
                    public void run() {
                        long start = UtilsTimeProvider.now();
                        Log.v(TAG, "SYNC LOCAL TABLE run start>>" + start);
                        // Snapshot of the pending objects taken before the table is cleared;
                        // syncLocalObjects walks this snapshot.
                        loadCacheByType(804);
                        clearTable(database, "local");
                        UtilsNetwork.setLocalList(new ArrayList<CstObjLocal>(), false);
                        syncLocalObjects();
                        // Reloads whatever the local table holds after the jobs were started, so
                        // notifyStatus(804) publishes that state rather than the snapshot that was
                        // replayed.
                        loadCacheByType(804);
                        // Order of the follow-up refreshes: stores, products, clients, suppliers,
                        // accounts, staff. Each x02 code publishes its result with broadcast on.
                        addOperation(502);
                        addOperation(202);
                        addOperation(402);
                        addOperation(302);
                        addOperation(602);
                        addOperation(702);

                        notifyStatus(804);
                        long fin = UtilsTimeProvider.now();
                        Log.v(TAG, "SYNC LOCAL TABLE run fin>>" + fin);
                        Log.v(TAG, "delta>>" + (fin - start));
                    }
                }));
                worker.setPriority(Thread.MIN_PRIORITY);
                worker.start();
            }
            break;

            case 901:
            case 902:
                // Registers use listener type 32; only 902 publishes with broadcast on.
                UtilsHttpHelper.getRegisters(TAG, new ResponseListener(32, (int) operationStack.get(0)));
                break;

            default:
                Log.v(TAG, "sendEmptyMessage>>" + operationStack.get(0));
                // Codes with no work of their own, including any unknown code, are reported
                // straight back so the queue moves past them.
                handler.sendEmptyMessage((int) operationStack.get(0));
                break;
        }
        return true;

    }

    /**
     * Appends a code to the queue. Only when the queue was empty before the add does it post the
     * kick message 1; otherwise the code waits until each earlier code has reported back. Example:
     * adding 202 to an empty queue sends 1 and handleMessage runs 202; adding 402 right after only
     * enqueues it.
     */
    public void addOperation(int command) {
        UtilsLog.logVerbose(TAG, "addOperationStack>>" + command);
        operationStack.add(Integer.valueOf(command));

        if (operationStack.size() == 1) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Queues table creation instead of running it here; operation 103 builds the tables on a
     * worker through the static connection.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(TAG, "onCreate");
        addOperation(103);

    }


    /**
     * A downgrade is handled exactly like an upgrade: drop every table and recreate it empty.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onDowngrade");
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Queues 102 (drop) and then, via onCreate, 103 (create), so all cached data is discarded on a
     * version change and refilled only when later operations ask for it. Both steps run after this
     * callback returns, in queue order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v(TAG, "onUpgrade");
        long start = UtilsTimeProvider.now();
        Log.v(TAG, "start>>" + start);
        addOperation(102);
        Log.v(TAG, "inter>>" + UtilsTimeProvider.now());
        onCreate(db);
        long fin = UtilsTimeProvider.now();
        Log.v(TAG, "fin>>" + fin);
        Log.v(TAG, "delta>>" + (fin - start));

    }



    /**
     * == == == == == == == == == == == == == == == == == == == == == == == == ==
     * == == == == = private methods == == == == == == == == == == == == == == ==
     * == == == == == == == == == == == == == == == == == == == == == == == == ==
     */

    private boolean runLoadAsync(int type) {
        // Starts loadAndNotify on a minimum-priority thread and returns true at once; completion
        // is known only through the handler message.
        Thread thread = new Thread(() -> loadAndNotify(type));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return true;
    }

    /**
     * Rebuilds cachedObjects from the table for this code, then publishes it and reports the code,
     * which pops the head when it matches.
     */
    private void loadAndNotify(int type) {
        loadCacheByType(type);
        notifyStatus(type);
    }

    /**
     * Used when a product fetch ends or fails: the product map is rebuilt from the stored table on
     * a worker and reported under the given code, 201 or 202.
     */
    private boolean runTransferAsync(int type) {
        Thread thread = new Thread(() -> transferAndNotify(type));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return true;
    }

    /**
     * Publishes the stored products without deleted ones, so after an incremental sync or a failed
     * download UtilsNetwork receives what the table holds.
     */
    private void transferAndNotify(int type) {
        UtilsLog.logVerbose(TAG, "transferList >> " + type);
        loadActiveProducts();
        notifyStatus(type);
    }



    /**
     * Downloads every product in pages of batchLimit and rewrites the product table, reporting 201
     * when a short page arrives. On a network or status error it falls back to the stored table
     * through runTransferAsync(201).
     */
    private void fetchProducts(int offset) {
        UtilsHttpHelper.getProducts(TAG, offset, batchLimit, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(TAG, message);
                LibErrors.dispatchErrorMessage(message, null);
                runTransferAsync(201);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                UtilsLog.logVerbose(TAG, "Результат: " + jo);
                if (jo != null && jo.optBoolean("status", false)) {
                    // Saving runs off the callback; the next page request is issued from this
                    // worker once the current page has committed.
                    Thread worker = new Thread(() -> saveProductPage(jo));
                    worker.setPriority(Thread.MIN_PRIORITY);
                    worker.start();

                } else {
                    // A null response or status false counts as failure; the error code is 0 when
                    // the response carries none.
                    int errorCode = jo != null ? jo.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                    runTransferAsync(201);
                }
            }

            // Writes one page in a single transaction, collecting each saved product into
            // cachedObjects, then either finishes or requests the next page.
            private void saveProductPage(JSONObject jo) {
                JSONArray dataArray = jo.optJSONArray("data");

                if (LibDBCache.this.isDatabaseOpen()) {

                    LibDBCache.database.beginTransaction();
                    try {
                        // The table is emptied only while nothing of this download has been
                        // cached, which is the first page after case 201 cleared the map, so stale
                        // products disappear and later pages only add. Because the delete is
                        // inside the transaction, an exception before setTransactionSuccessful
                        // rolls it back too.
                        if (cachedObjects.isEmpty()) {
                            UtilsLog.logVerbose(TAG, "CLEAR PRODUCT TABLE>>");
                            clearTable(database, "product");
                        }
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject productObj = dataArray.optJSONObject(i);
                            CstObjProduct cstObjProduct = saveProduct(productObj);
                            if (cstObjProduct != null) {
                                cachedObjects.put(cstObjProduct.getId(), cstObjProduct);
                            }
                        }
                        LibDBCache.database.setTransactionSuccessful();
                    } finally {
                        LibDBCache.database.endTransaction();
                    }

                    // A page shorter than batchLimit is the last one. Example: 12000 products
                    // arrive as 5000, 5000 and 2000; the first two pages request offsets 5000 and
                    // 10000, the third reports 201. The offset is the number of distinct products
                    // cached so far, matching the rows received when every product parses and ids
                    // do not repeat.
                    if (dataArray.length() != batchLimit) {
                        notifyStatus(201);
                    } else {
                        fetchProducts(cachedObjects.size());
                    }
                }
            }
        });
    }

    /**
     * Fetches products changed since lastSyncTime in pages of pageSize and upserts them by obj_id
     * without clearing the table. When the last page is stored, or on any error,
     * runTransferAsync(202) reloads the whole table minus deleted products and reports 202.
     */
    private void fetchUpdatedProducts(int offset) {
        UtilsHttpHelper.getProductsLast(TAG, lastSyncTime, offset, pageSize, new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(TAG, message);
                LibErrors.dispatchErrorMessage(message, null);
                runTransferAsync(202);
            }

            @Override
            public void onSuccess(JSONObject jo) {
                UtilsLog.logVerbose(TAG, "Результат: " + jo);
                if (jo != null && jo.optBoolean("status", false)) {
                    Thread worker = new Thread(() -> saveUpdatedPage(jo, offset));
                    worker.setPriority(Thread.MIN_PRIORITY);
                    worker.start();
                } else {
                    int errorCode = jo != null ? jo.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                    runTransferAsync(202);
                }
            }

            // The offset comes from the enclosing call rather than from cachedObjects, which this
            // path does not fill.
            private void saveUpdatedPage(JSONObject jo, int offset) {
                JSONArray dataArray = jo.optJSONArray("data");

                if (LibDBCache.this.isDatabaseOpen()) {
                    LibDBCache.database.beginTransaction();
                    try {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject productObj = dataArray.optJSONObject(i);
                            saveProduct(productObj);
                        }
                        LibDBCache.database.setTransactionSuccessful();
                    } finally {
                        LibDBCache.database.endTransaction();
                    }

                    // Example: 2300 changes arrive at offsets 0, 1000 and 2000 as pages of 1000,
                    // 1000 and 300 rows; the 300-row page ends the loop.
                    if (dataArray.length() != pageSize) {
                        runTransferAsync(202); // все данные загружены
                    } else {
                        fetchUpdatedProducts(offset + pageSize);
                    }
                }
            }
        });
    }

    /**
     * Parses first, so JSON that does not form a CstObjProduct is skipped and not stored; returns
     * the product only when saveObject reports success, giving callers null for either kind of
     * failure.
     */
    private CstObjProduct saveProduct(JSONObject productObj) {
        CstObjProduct cstObjProduct = CstObjProduct.fromJson(productObj);
        if (cstObjProduct == null)
            return null;
        if (saveObject(productObj, "product", cstObjProduct.getId())) {
            return cstObjProduct;
        }
        return null;
    }

    /**
     * Returns each obj_data value of the table as a parsed JSONObject, read in pages of twice
     * batchLimit rows. Rows whose text is not valid JSON are skipped. On any other failure the
     * rows read so far are still returned.
     */
    private ArrayList readTable(String table) {
        ArrayList list = new ArrayList();
        if (!this.isDatabaseOpen())
            this.database = this.getWritableDatabase();
        // 10000 rows per query with the current batchLimit.
        int allLimit = LibDBCache.this.batchLimit * 2;
        Cursor cursor = null;
        try {
            // The loop ends on the first empty page: 12000 rows take queries at offsets 0, 10000
            // and 20000, returning 10000, 2000 and 0 rows.
            for (int df_offset = 0; ; df_offset += allLimit) {
                String sql_query = "select" + " * " + "from " + "\"" + table + "\"" + " limit " + allLimit + " offset " + df_offset;
                // Each page gets a fresh cursor, so the previous one is closed before the next
                // query.
                if (cursor != null && !cursor.isClosed()) cursor.close();
                cursor = database.rawQuery(sql_query, new String[]{});
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // Column 4 is obj_data in the column order that createTables and the
                            // recovery below use.
                            list.add(new JSONObject(cursor.getString(4)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor.getCount() <= 0 || cursor.getCount() > allLimit)
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // the table is unreadable: recreate it empty
            String antiSQL = "DROP TABLE IF EXISTS " + table;
            database.execSQL(antiSQL);
            antiSQL = "CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");";
            String sql = antiSQL.replace("%s", table);
            database.execSQL(sql);
        } finally {
            // Also runs after the recovery path, closing whichever cursor was still open.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return list;
    }

    /**
     * Rebuilds cachedObjects from the product table, leaving out products marked deleted and rows
     * that do not parse.
     */
    private void loadActiveProducts() {
        String table = "product";
        ArrayList list = readTable(table);
        cachedObjects.clear();
        CstObjProduct cstObjProduct = null;
        for (Object objJson : list) {
            cstObjProduct = CstObjProduct.fromJson((JSONObject) objJson);
            if (cstObjProduct != null) {
                if (cstObjProduct.isDeleted()) {
                    continue;
                }
                cachedObjects.put(cstObjProduct.getId(), cstObjProduct);
            }
        }
    }

    /**
     * Maps an operation code to its table, reads it and refills cachedObjects with the parsed
     * objects keyed by id. Clients accept 400 to 402 and local objects 801, 802 and 804; products,
     * suppliers, staff, stores, accounts and registers accept only their x00 code.
     */
    private void loadCacheByType(int type) {
        ArrayList list = new ArrayList();
        String table;

        switch (type) {
            case 400:
            case 401:
            case 402:
                table = "client";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "CLIENT numbers>>" + list.size());
                break;

            case 200:
                table = "product";
                list = readTable(table);
                UtilsLog.logVerbose("GGGET JSON", "PRODUCT numbers>>"  + list.size());
                break;

            case 300:
                table = "supplier";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "SUPPLIER numbers>>" + list.size());
                break;

            case 700:
                table = "staff";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "STAFF numbers>>" + list.size());
                break;

            case 500:
                table = "store";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "STORE numbers>>" + list.size());
                break;

            case 600:
                table = "account";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "ACCOUNT numbers>>" + list.size());
                break;

            case 900:
                table = "register";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "REGISTER numbers>>" + list.size());
                break;

            case 801:
            case 802:
            case 804:
                table = "local";
                list = readTable(table);
                UtilsLog.logVerbose(TAG, "LOCAL numbers>>" + list.size());
                break;

            // An unmapped code leaves list empty, so the map below ends up cleared and empty.
            default:
                UtilsLog.logVerbose(TAG, "Default numbers>>" + list.size());
                break;

        }

        // Cleared after the read and before parsing, so the map holds one table at a time; when
        // two rows share an id, the last one read wins.
        cachedObjects.clear();

        CstObjClient cstObjClient = null;
        CstObjProduct cstObjProduct = null;
        CstObjSupplier cstObjSupplier = null;
        CstObjStaff cstObjStaff = null;
        CstObjStore cstObjStore = null;
        CstObjAccount cstObjAccount = null;
        CstObjParrent cstObjRegister = null;
        CstObjLocal cstObjLocal = null;


        for (Object objJson : list) {
            switch (type) {
                case 400:
                case 401:
                case 402:
                    cstObjClient = CstObjClient.fromJson((JSONObject) objJson);
                    if (cstObjClient != null) {
                        cachedObjects.put(cstObjClient.getId(), cstObjClient);
                    }
                    break;
                case 200:
                    cstObjProduct = CstObjProduct.fromJson((JSONObject) objJson);
                    if (cstObjProduct != null) {
                        cachedObjects.put(cstObjProduct.getId(), cstObjProduct);
                    }
                    break;
                case 300:
                    cstObjSupplier = CstObjSupplier.fromJson((JSONObject) objJson);
                    if (cstObjSupplier != null) {
                        cachedObjects.put(cstObjSupplier.getId(), cstObjSupplier);
                    }
                    break;
                case 700:
                    cstObjStaff = CstObjStaff.fromJson((JSONObject) objJson);
                    if (cstObjStaff != null) {
                        cachedObjects.put(cstObjStaff.getId(), cstObjStaff);
                    }
                    break;
                case 500:
                    cstObjStore = CstObjStore.fromJson((JSONObject) objJson);
                    if (cstObjStore != null) {
                        cachedObjects.put(cstObjStore.getId(), cstObjStore);
                    }
                    break;
                case 600:
                    cstObjAccount = CstObjAccount.fromJson((JSONObject) objJson);
                    if (cstObjAccount != null) {
                        cachedObjects.put(cstObjAccount.getId(), cstObjAccount);
                    }
                    break;
                case 900:
                    cstObjRegister = (CstObjRegister.fromJson((JSONObject) objJson));
                    if (cstObjRegister != null) {
                        cachedObjects.put(cstObjRegister.getId(), cstObjRegister);
                    }
                    break;
                case 801:
                case 802:
                case 804:
                    cstObjLocal = CstObjLocal.fromJson((JSONObject) objJson);
                    if (cstObjLocal != null) {
                        // Local objects are keyed by the id of the object they carry, the same
                        // value saveLocal and deleteLocal use as obj_id.
                        cachedObjects.put(cstObjLocal.getObjectId(), cstObjLocal);
                    }

                    break;
            }
        }
    }

    /**
     * Same parse-then-store rule as saveProduct, applied to the client table.
     */
    private CstObjClient saveClient(JSONObject json) {
        CstObjClient cstObjClient = CstObjClient.fromJson(json);
        if (cstObjClient == null) return null;
        if (saveObject(json, "client", cstObjClient.getId())) {
            return cstObjClient;
        }
        return null;
    }

    /**
     * Builds the row for any cache table: obj_id from the JSON's _id (empty when missing),
     * obj_update from its updated field as an int (0 when missing), obj_data the whole object as
     * text, and _update the current time in seconds.
     */
    private ContentValues toContentValues(JSONObject jo) {
        ContentValues cv = new ContentValues();
        cv.put("_update", UtilsTimeProvider.getNowSeconds());
        cv.put("obj_id", jo.optString("_id", ""));
        cv.put("obj_update", jo.optInt("updated", 0));
        cv.put("obj_data", jo.toString());
        return cv;
    }

    /**
     * Returns the largest obj_update in the table, or 0 when it is empty, reopening the connection
     * first if it was closed.
     */
    private long getLastUpdateTime(String table) {
        if (!LibDBCache.this.isDatabaseOpen())
            LibDBCache.this.database = LibDBCache.this.getWritableDatabase();
        long lastUpdate = 0;
        String sql_query = "select" + " obj_update" + " from " + "\"" + table + "\"" + "order by obj_update desc limit 1";
        Cursor cursor = LibDBCache.this.database.rawQuery(sql_query, new String[]{});
        // With LIMIT 1 the loop reads at most one row.
        if (cursor.moveToFirst()) {
            do {
                lastUpdate = cursor.getLong(0);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) cursor.close();
        return lastUpdate;
    }

    /**
     * Upserts one row keyed by the unique obj_id taken from the JSON. Returns false only when an
     * exception escapes the insert; the exception is printed.
     */
    private boolean saveObject(JSONObject jo, String table, String id) {
        boolean result = false;
        try {

            ContentValues cv = toContentValues(jo);
            // CONFLICT_REPLACE deletes an existing row with the same obj_id before inserting, so
            // the row gets a new _id and re-saving an object never duplicates it.
            database.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Closing is skipped when the connection is already closed, so a repeated 104 or a 101 after
     * it does nothing more here.
     */
    private void closeDatabase() {
        Log.v(TAG, "dbClose");
        if (database.isOpen()) {
            Log.v(TAG, "onClose");
            database.close();
        }
    }

    /**
     * Deletes the database file named at construction through the application context; case 101
     * runs it after closeDatabase.
     */
    private void eraseDatabase() {
        Log.v(TAG, "onEraseDB");
        appContext.deleteDatabase(databaseName);
    }

    /**
     * Drops the eight cache tables in a fixed order; a null database only logs. Unlike
     * createTables, a failing statement is not caught here and stops the remaining drops.
     */
    private void dropTables(SQLiteDatabase db) {
        ArrayList listSQL = new ArrayList();

        if (db != null) {
            listSQL.add("DROP TABLE IF EXISTS product");
            listSQL.add("DROP TABLE IF EXISTS supplier");
            listSQL.add("DROP TABLE IF EXISTS client");
            listSQL.add("DROP TABLE IF EXISTS store");
            listSQL.add("DROP TABLE IF EXISTS account");
            listSQL.add("DROP TABLE IF EXISTS staff");
            listSQL.add("DROP TABLE IF EXISTS register");
            listSQL.add("DROP TABLE IF EXISTS local");
            for (Object sql : listSQL) {
                Log.v(TAG, "SQL>>" + sql);
                db.execSQL((String) sql);
            }
        } else {
            Log.v(TAG, "db null");
        }
    }

    /**
     * Empties a table but keeps its schema; the name is concatenated into the SQL, and each caller
     * here passes one of the eight fixed table names.
     */
    private void clearTable(SQLiteDatabase db, String table) {
        String sql = "DELETE FROM " + table;
        db.execSQL(sql);
    }

    /**
     * Creates the eight cache tables with one shared schema: an autoincrement _id, a save time
     * _update, a unique obj_id, the object's own obj_update and the JSON text in obj_data. Each
     * statement is tried on its own, so a table that already exists does not stop the others.
     */
    private void createTables(SQLiteDatabase db) {
        ArrayList listSQL = new ArrayList();

        if (db != null) {
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "product"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "supplier"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "client"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "store"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "account"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "staff"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "register"));
            listSQL.add(("CREATE TABLE \"%s\" ( " +
                    " \"_id\" INTEGER primary key autoincrement, " +
                    " \"_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_id\" TEXT NOT NULL DEFAULT (''), " +
                    " \"obj_update\" INTEGER NOT NULL DEFAULT (0), " +
                    " \"obj_data\" TEXT NOT NULL DEFAULT (''), " +
                    " CONSTRAINT \"obj_id_unique\" UNIQUE (\"obj_id\")" +
                    ");").replace("%s", "local"));

            for (Object sql : listSQL) {
                Log.v(TAG, "SQL>>" + sql);
                try {
                    db.execSQL((String) sql);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.v(TAG, "db null");
        }
    }

    /**
     * Downloads clients in pages of batchLimit, rewriting the client table on the first page, and
     * reports the given type, 401 or 402, when a short page arrives. On failure it reloads the
     * stored clients through runLoadAsync with the same type, which loadCacheByType also maps to
     * the client table.
     */
    private void fetchClients(final int offset, final int type) {

        UtilsHttpHelper.ResponseJSON rs = new UtilsHttpHelper.ResponseJSON() {
            @Override
            public void onError(String message) {
                UtilsLog.logError(TAG, message);
                LibErrors.dispatchErrorMessage(message, null);
                runLoadAsync(type);
            }

            @Override
            public void onSuccess(JSONObject response) {
                UtilsLog.logVerbose("BBB", "Результат: " + response);
                if (response != null && response.optBoolean("status", false)) {
                    Thread worker = new Thread(() -> saveClientPage(response, type));
                    worker.setPriority(Thread.MIN_PRIORITY);
                    worker.start();

                } else {
                    int errorCode = response != null ? response.optInt("error", 0) : 0;
                    LibErrors.dispatchError(errorCode, null);
                    runLoadAsync(type);
                }
            }

            // The type parameter shadows the captured one but carries the same value.
            private void saveClientPage(JSONObject jo, int type) {
                JSONArray dataArray = jo.optJSONArray("data");


                if (LibDBCache.this.isDatabaseOpen()) {
                    LibDBCache.database.beginTransaction();
                    try {
                        // First page of this download: cachedObjects was cleared in handleMessage,
                        // so the table is emptied once and later pages only add rows.
                        if (cachedObjects.isEmpty()) {
                            UtilsLog.logVerbose(TAG, "CLEAR PRODUCT TABLE>>");
                            clearTable(database, "client");
                        }
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject clientObj = dataArray.optJSONObject(i);
                            CstObjClient cstObjClient = saveClient(clientObj);
                            if (cstObjClient != null) {
                                cachedObjects.put(cstObjClient.getId(), cstObjClient);
                            }
                        }
                        LibDBCache.database.setTransactionSuccessful();
                    } finally {
                        LibDBCache.database.endTransaction();
                    }


                    UtilsLog.logVerbose("BBB", "data.length()>>" + dataArray.length());
                    UtilsLog.logVerbose("BBB", "allLimit>>" + LibDBCache.this.batchLimit);
                    UtilsLog.logVerbose("BBB", "alObject.size()>>" + cachedObjects.size());

                    if (dataArray.length() != batchLimit) {
                        notifyStatus(type);
                    } else {
                        // Next offset is the count of distinct clients cached so far, e.g. 5000
                        // after one full page.
                        fetchClients(cachedObjects.size(), type);
                    }
                }
            }
        };

        UtilsHttpHelper.getClients(TAG, offset, batchLimit, rs);

    }

    /**
     * Публикует закэшированные объекты завершённой операции и сообщает о ней обработчику
     */
    private void notifyStatus(int status) {
        // Each code group goes to its UtilsNetwork setter with broadcasting on, except 801, which
        // replaces the local map with broadcast off. Codes outside the list, such as 800, publish
        // nothing and are only reported.
        switch (status) {
            case 300:
                UtilsNetwork.setSupplierMap(cachedObjects, true);
                break;
            case 500:
                UtilsNetwork.setStoreMap(cachedObjects, true);
                break;
            case 600:
                UtilsNetwork.setAccountMap(cachedObjects, true);
                break;
            case 700:
                UtilsNetwork.setStaffMap(cachedObjects, true);
                break;
            case 900:
                UtilsNetwork.setRegisterMap(cachedObjects, true);
                break;
            case 200:
            case 201:
            case 202:
                UtilsNetwork.setProductMap(cachedObjects, true);
                break;
            case 400:
            case 401:
            case 402:
                UtilsNetwork.setClientMap(cachedObjects, true);
                break;
            case 801:
                UtilsNetwork.setLocalMap(cachedObjects, false);
                break;
            case 802:
            case 803:
            case 804:
                UtilsNetwork.setLocalMap(cachedObjects, true);
                break;
            default:
                break;
        }
        UtilsLog.logVerbose(TAG, "sendEmptyMessage>>" + status);
        // Sent last so the queue advances only after the data has been published.
        handler.sendEmptyMessage(status);
    }
    /**
     * Shows the indeterminate progress notification for the operation now at the head: local-table
     * codes use the inside title, 803 uses the delete text, and each data group uses the sync
     * title with an update text naming its data. Codes of one table, such as 200, 201 and 202,
     * share one text, while lifecycle codes 101 to 104 fall to the default text.
     */
    private void updateNotification(int key) {

        Resources res = appContext.getResources();
        String text = "";
        String title = "";

        switch (key) {
            case 800:
            case 801:
            case 802:
            case 804:
                title = res.getString(R.string.db_cache_title_inside);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_local));
                break;

            case 803:
                title = res.getString(R.string.db_cache_title_inside);
                text = res.getString( R.string.db_cache_ticker_delete,
                        res.getString(R.string.db_cache_operation_local));
                break;

            // Продукты
            case 200:
            case 201:
            case 202:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_product));
                break;

            // Поставщики
            case 300:
            case 301:
            case 302:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_supplier));
                break;

            // Клиенты
            case 400:
            case 401:
            case 402:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_client));
                break;

            // Магазины
            case 500:
            case 501:
            case 502:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_store));
                break;

            // Счета
            case 600:
            case 601:
            case 602:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_account));
                break;

            // Сотрудники
            case 700:
            case 701:
            case 702:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_staff));
                break;

            // Регистры
            case 900:
            case 901:
            case 902:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_register));
                break;

            // По умолчанию
            default:
                title = res.getString(R.string.db_cache_title_sync);
                text = res.getString( R.string.db_cache_ticker_update,
                        res.getString(R.string.db_cache_operation_default));
                break;
        }
        // The large icon is converted from the drawable on every update.
        Drawable icon = ContextCompat.getDrawable(appContext, R.mipmap.notify_large_icon);
        Bitmap bitmap = UtilsConverter.drawableToBitmap(icon);
        // setAutoCancel lets a tap dismiss it, and the fixed notificationId makes a later update
        // replace it.
        notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setCategory("progress")
                .setTicker(text)   //выезжающий текст

                .setProgress(0, 0, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.notify_small_icon_update)
                .setLargeIcon(bitmap);

        UtilsNotification.notifyWithChannel(
                notificationId,
                notificationBuilder.build()
        );
    }
    /**
     * Replays each local object in cachedObjects to the server through the save job of its kind,
     * working on a new CstObjLocal built from the cached one. Kinds without a case, or whose
     * parent object has another class, are skipped.
     */
    private void syncLocalObjects() {
        for (Object obj : cachedObjects.values()) {
            if (obj != null) {
                if (obj instanceof CstObjLocal) {

                    CstObjLocal cstObjLocal = new CstObjLocal((CstObjLocal) obj);

                    // The kind decides which parent class is expected; the instanceof check also
                    // rejects a null parent.
                    switch (cstObjLocal.getObjectType().getKind()) {
                        case CLIENT:
                            if (cstObjLocal.toParent() instanceof CstObjClient) {
                                CstObjClient client = (CstObjClient) cstObjLocal.toParent();
                                if (client != null) {
                                    Log.v(TAG, "Client.id>>" + client.getId());
                                    Log.v(TAG, "Client.name>>" + client.getName());
                                    Log.v(TAG, "Client.delete>>" + client.isDeleted());
                                    new SaveClientJob(appContext, client).execute();
                                }
                            }
                            break;
                        case ACCOUNT:
                            if (cstObjLocal.toParent() instanceof CstObjAccount) {
                                CstObjAccount account = (CstObjAccount) cstObjLocal.toParent();
                                if (account != null) {
                                    Log.v(TAG, "Account.id>>" + account.getId());
                                    Log.v(TAG, "Account.name>>" + account.getName());
                                    Log.v(TAG, "Account.delete>>" + account.isDeleted());
                                    // Accounts are passed with their own balance and started
                                    // through sync(); clients use execute(), products start(), and
                                    // stores, suppliers, orders and docs save().
                                    new SaveAccountJob(appContext, account, account.getBalance()).sync();
                                }
                            }
                            break;
                        case STORE:
                            if (cstObjLocal.toParent() instanceof CstObjStore) {
                                CstObjStore store = (CstObjStore) cstObjLocal.toParent();
                                if (store != null) {
                                    new SaveStoreJob(appContext, store).save();
                                }
                            }
                            break;
                        case SUPPLIER:
                            if (cstObjLocal.toParent() instanceof CstObjSupplier) {
                                CstObjSupplier supplier = (CstObjSupplier) cstObjLocal.toParent();
                                if (supplier != null) {
                                    new SaveSupplierJob(appContext, supplier).save();
                                }
                            }
                            break;
                        case PRODUCT:
                            if (cstObjLocal.toParent() instanceof CstObjProduct) {
                                CstObjProduct product = (CstObjProduct) cstObjLocal.toParent();
                                if (product != null) {
                                    new SaveProductJobForLocal(appContext, product).start();
                                }
                            }
                            break;

                        case ORDER:
                            if (cstObjLocal.toParent() instanceof CstObjOrder) {
                                CstObjOrder order = (CstObjOrder) cstObjLocal.toParent();
                                if (order != null) {
                                    new SaveOrderJob(appContext, order).save();
                                }
                            }
                            break;

                        case DOC:
                            if (cstObjLocal.toParent() instanceof  CstObjDoc) {
                                CstObjDoc order = (CstObjDoc) cstObjLocal.toParent();
                                if (order != null) {
                                    new SaveDocJob(appContext, order).save();
                                }
                            }
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }


    /**
     * Handles one whole-table response for suppliers, clients, stores, accounts, staff or
     * registers. resultType picks the table and requestCode is the queue code reported back when
     * done. On success the table is replaced by the received items, on failure the stored rows are
     * reloaded, and both paths publish the results list and send requestCode.
     */
    private class ResponseListener implements UtilsHttpHelper.ResponseJSON {
        private int requestCode;
        private int resultType;
        /**
         * Objects saved or loaded by this listener and published in notifyResult; handleMessage
         * creates a new listener per request, so it starts empty.
         */
        private ArrayList results;


        public ResponseListener(int resultType, int requestCode) {
            this.resultType = resultType;
            this.requestCode = requestCode;
            results = new ArrayList();
        }

        @Override
        public void onError(String error) {
            UtilsLog.logError(TAG, error);
            LibErrors.dispatchErrorMessage(error, null);
            // Falls back to what the table already holds, so UtilsNetwork still receives a list
            // and the queue still advances.
            startLoad(this.resultType);
        }

        @Override
        public void onSuccess(JSONObject jo) {
            UtilsLog.logVerbose("Clients", "jo -> " + jo);
            if (jo != null && jo.optBoolean("status", false)) {

                // Parsing and saving then run on a worker, off the callback.
                results.clear();
                startParse(jo.optJSONArray("data"), this.resultType);
            } else {
                int errorCode = jo != null ? jo.optInt("error", 0) : 0;
                LibErrors.dispatchError(errorCode, null);
                startLoad(this.resultType);
            }

        }

        private boolean startLoad(int type) {
            // Reads the stored table for the type on a worker, then publishes and reports.
            Thread worker = new Thread(() -> loadThenNotify(type));
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
            return true;
        }

        private void loadThenNotify(int type) {
            loadItems(type);
            notifyResult(type);
        }

        private boolean startParse(JSONArray jsonArray, int type) {
            // Saves the received array on a worker, then publishes whatever was saved and reports.
            Thread worker = new Thread(() -> parseThenNotify(jsonArray, type));
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
            return true;
        }

        private void parseThenNotify(JSONArray jsonArray, int type) {
            saveArray(jsonArray, type);
            notifyResult(type);
        }

        // type: 1 supplier, 2 client, 4 account, 8 staff, 16 store, 32 register
        private void loadItems(int type) {
            // An unknown type leaves list empty, so nothing is added to results.
            ArrayList list = new ArrayList();
            switch (type) {
                case 8:
                    list = LibDBCache.this.readTable("staff");
                    Log.v(TAG, "STAFF numbers>>" + list.size());
                    break;
                case 1:
                    list = LibDBCache.this.readTable("supplier");
                    UtilsLog.logVerbose(TAG, "SUPPLIER numbers>>" + list.size());
                    break;
                case 2:
                    list = LibDBCache.this.readTable("client");
                    Log.v(TAG, "CLIENT numbers>>" + list.size());
                    break;
                case 16:
                    list = LibDBCache.this.readTable("store");
                    Log.v(TAG, "STORE numbers>>" + list.size());
                    break;
                case 4:
                    list = LibDBCache.this.readTable("account");
                    Log.v(TAG, "ACCOUNT numbers>>" + list.size());
                    break;
                case 32:
                    list = LibDBCache.this.readTable("register");
                    break;

                default:
                    Log.v(TAG, "Default numbers>>" + list.size());
                    break;
            }

            // Rows that do not parse into the expected type are left out of results.
            for (Object objJson : list) {
                CstObjParrent _obj = null;
                switch (type) {
                    case 8:
                        Log.v(TAG, "STAFF JSON>>" + objJson);
                        _obj = CstObjStaff.fromJson((JSONObject) objJson);
                        break;
                    case 1:
                        Log.v(TAG, "SUPPLIER JSON>>" + objJson);
                        _obj = CstObjSupplier.fromJson((JSONObject) objJson);
                        break;
                    case 2:
                        Log.v(TAG, "CLIENT JSON>>" + objJson);
                        _obj = CstObjClient.fromJson((JSONObject) objJson);
                        break;
                    case 16:
                        Log.v(TAG, "STORE JSON>>" + objJson);
                        _obj = CstObjStore.fromJson((JSONObject) objJson);
                        break;
                    case 4:
                        Log.v(TAG, "ACCOUNT JSON>>" + objJson);
                        _obj = CstObjAccount.fromJson((JSONObject) objJson);
                        break;

                    case 32:
                        UtilsLog.logVerbose(TAG, "REGISTER JSON>>" + objJson);
                        _obj = CstObjRegister.fromJson((JSONObject) objJson);
                        break;
                    default:
                        _obj = null;
                        break;
                }
                if (_obj != null) {
                    results.add(_obj);
                }
            }
        }

        /**
         * Each of these savers parses the JSON into its type, stores the raw JSON in the matching
         * table and returns the object only when both steps succeed, otherwise null.
         */
        private CstObjClient saveClientItem(JSONObject json) {
            CstObjClient cstObjClient = CstObjClient.fromJson(json);
            if (cstObjClient == null) return null;
            if (saveObject(json, "client", cstObjClient.getId())) {
                return cstObjClient;
            }
            return null;
        }

        private CstObjSupplier saveSupplier(JSONObject json) {
            CstObjSupplier cstObjSupplier = CstObjSupplier.fromJson(json);
            if (cstObjSupplier == null) return null;
            if (saveObject(json, "supplier", cstObjSupplier.getId())) {
                return cstObjSupplier;
            }
            return null;
        }

        private CstObjStore saveStore(JSONObject json) {
            CstObjStore cstObjStore = CstObjStore.fromJson(json);
            if (cstObjStore == null) return null;
            if (saveObject(json, "store", cstObjStore.getId())) {
                return cstObjStore;
            }
            return null;
        }

        private CstObjAccount saveAccount(JSONObject json) {
            CstObjAccount cstObjAccount = CstObjAccount.fromJson(json);
            if (cstObjAccount == null) return null;
            if (saveObject(json, "account", cstObjAccount.getId())) {
                return cstObjAccount;
            }
            return null;
        }

        private CstObjStaff saveStaff(JSONObject json) {
            CstObjStaff cstObjStaff = CstObjStaff.fromJson(json);
            if (cstObjStaff == null) return null;
            if (saveObject(json, "staff", cstObjStaff.getId())) {
                return cstObjStaff;
            }
            return null;
        }

        private CstObjRegister saveRegister(JSONObject json) {
            CstObjRegister cstObjRegister = CstObjRegister.fromJson(json);
            if (cstObjRegister == null) return null;
            if (saveObject(json, "register", cstObjRegister.getId())) {
                return cstObjRegister;
            }
            return null;
        }

        /**
         * Replaces one table with the received array inside one transaction: the table is cleared,
         * each item saved and the saved items added to results. With a null array or a closed
         * database nothing is written and results stays empty, so notifyResult publishes an empty
         * list.
         */
        private void saveArray(JSONArray array, int type) {
            if (array == null) return;

            if (isDatabaseOpen()) {
                database.beginTransaction();
                try {
                    // Because the delete sits in the same transaction, an exception before
                    // setTransactionSuccessful restores the old rows.
                    switch (type) {
                        case 8:
                            Log.v(TAG, "CLEAR STAFF TABLE>>");
                            clearTable(database, "staff");
                            break;
                        case 1:
                            Log.v(TAG, "CLEAR SUPPLIER TABLE>>");
                            clearTable(database, "supplier");
                            break;
                        case 2:
                            Log.v(TAG, "CLEAR CLIENT TABLE>>");
                            clearTable(database, "client");
                            break;
                        case 16:
                            Log.v(TAG, "CLEAR STORE TABLE>>");
                            clearTable(database, "store");
                            break;
                        case 4:
                            Log.v(TAG, "CLEAR ACCOUNT TABLE>>");
                            clearTable(database, "account");
                            break;

                        case 32:
                            UtilsLog.logVerbose(TAG, "CLEAR REGISTER TABLE>>");
                            clearTable(database, "register");
                            break;
                    }
                    // Items that fail to parse or save are left out of results but do not abort
                    // the transaction, since saveObject catches its own exceptions.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        CstObjParrent _obj = null;
                        switch (type) {
                            case 8:
                                _obj = saveStaff(obj);
                                break;
                            case 1:
                                _obj = saveSupplier(obj);
                                break;
                            case 2:
                                _obj = saveClientItem(obj);
                                break;
                            case 16:
                                _obj = saveStore(obj);
                                break;
                            case 4:
                                _obj = saveAccount(obj);
                                break;
                            case 32:
                                _obj = saveRegister(obj);
                                break;
                        }
                        if (_obj != null) {
                            results.add(_obj);
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }

        /**
         * Publishes results to the setter for the type; broadcast is on only for the x02 request
         * codes, e.g. 702 for staff, so 701 updates the staff list with broadcast off. Sending
         * requestCode afterwards pops the matching head of the queue.
         */
        private void notifyResult(int message) {
            boolean broadcast = false;


            switch (message) {
                case 8:
                    broadcast = (this.requestCode == 702);
                    UtilsNetwork.setStaffList(results, broadcast);
                    break;

                case 1:
                    broadcast = (this.requestCode == 302);
                    UtilsNetwork.setSupplierList(results, broadcast);
                    break;

                case 2:
                    broadcast = (this.requestCode == 402);
                    UtilsNetwork.setClientList(results, broadcast);
                    break;

                case 16:
                    broadcast = (this.requestCode == 502);
                    UtilsNetwork.setStoreList(results, broadcast);
                    break;

                case 4:
                    broadcast = (this.requestCode == 602);
                    UtilsNetwork.setAccountList(results, broadcast);
                    break;

                case 32:
                    broadcast = (this.requestCode == 902);
                    UtilsNetwork.setRegisterList(results, broadcast);
                    break;
            }
            Log.v(TAG, "sendEmptyMessage>>" + this.requestCode);
            handler.sendEmptyMessage(this.requestCode);
        }

    }


}
