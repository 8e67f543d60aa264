package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.app.data.remote.Product
import java.io.IOException
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Opens one store's database file. expectedStoreId is compared against the identity row on every
 * open, and dbVersion defaults to DB_VERSION so the upgrade chain in onUpgrade runs up to the
 * current schema unless a caller passes another number.
 */
class DatabaseHelper(
    context: Context,
    dbName: String,
    private val expectedStoreId: String,
    dbVersion: Int = DB_VERSION
) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

    /**
     * Table names and cache keys. Several private constants repeat the public strings
     * (TABLE_SALE_OUTBOX and OUTBOX are both "sale_outbox"), so renaming a table means changing
     * both, as well as the many SQL strings below that spell the names out literally.
     */
    companion object {
        /**
         * The upgrade blocks in onUpgrade are keyed on oldVersion < N up to 23. Raising this
         * number needs a matching new block there and the same change in the fresh-install path of
         * onCreate, since a new install never runs onUpgrade.
         */
        private const val DB_VERSION = 23

        // ================= TABLES =================
        const val PRODUCTS = "cached_products"
        /**
         * Every atomic command, the sync leasing methods and the settlement report read or write
         * this one table, so its status values (LOCAL_PENDING, RETRY_PENDING, SYNCING,
         * ACKNOWLEDGED and the terminal ones) are the shared protocol between them.
         */
        const val OUTBOX = "sale_outbox"

        // Sync & Reliability tables
        const val SYNC_AUDIT_LOG = "sync_audit_log"
        /**
         * Receives one row per terminal sync failure from markSyncTerminal and per createConflict
         * call; resolveConflict flips resolution_status from UNRESOLVED to RESOLVED.
         */
        const val SYNC_CONFLICTS = "sync_conflicts"
        /**
         * Written by performIntegrityCheck; getEnhancedSyncStatus reads its newest row back by
         * column position.
         */
        const val SYNC_INTEGRITY_CHECKS = "sync_integrity_checks"
        /**
         * Holds JSON dumps as UTF-8 bytes produced by createEmergencyExport and read by
         * getEmergencyExport.
         */
        const val EMERGENCY_EXPORTS = "emergency_exports"

        // Cache Store
        const val CACHE = "cache_store"

        // Transaction tables
        const val SALES = "sales"
        /**
         * Child rows of sales keyed by sale_id; the foreign key with ON DELETE CASCADE removes
         * them when their sale row is deleted.
         */
        const val SALE_ITEMS = "sale_items"
        /**
         * Expenses are soft-deleted through is_deleted and deleted_at; read paths filter on
         * is_deleted=0.
         */
        const val EXPENSES = "expenses"
        /**
         * Register sessions store cash in integer hundredths produced by toPaise, unlike the REAL
         * rupee amounts in sales and udhar tables.
         */
        const val REGISTER_SESSIONS = "register_sessions"
        /**
         * A signed quantity log: sales write negative quantities, cancellations and returns
         * positive ones, each tagged with the operation id that caused it.
         */
        const val STOCK_MOVEMENTS = "stock_movements"
        /**
         * Ledger amounts are always written positive; entry_type (CREDIT_GIVEN, PAYMENT_RECEIVED,
         * CREDIT_REVERSAL) decides how a reader such as createReturnAtomically signs them.
         */
        const val LEDGER_ENTRIES = "ledger_entries"

        // Udhar tables
        const val UDHAR_CUSTOMERS = "udhar_customers"
        /**
         * Transaction ids follow the writer's convention: a sale credit uses the sale id,
         * reversals append ":cancel-reversal" or ":udhar-reversal", and the settlement report
         * matches on those shapes.
         */
        const val UDHAR_TRANSACTIONS = "udhar_transactions"

        // Sync watermark table
        const val SYNC_WATERMARKS = "sync_watermarks"

        // Keys for cache_store
        const val KEY_PRODUCTS_CACHE = "products_catalog"
        /**
         * These KEY_ constants are cache_store keys, not table names, even where the string equals
         * a table name (KEY_EXPENSES and EXPENSES are both "expenses").
         */
        const val KEY_CUSTOMERS = "customers"
        /**
         * Cache keys containing "dashboard" are kept by pruneOldData however old they are.
         */
        const val KEY_DASHBOARD_STATS = "dashboard_stats"
        /**
         * Stored in cache_store like the other keys and pruned by age after fifteen days.
         */
        const val KEY_ORDERS_30D = "orders_30d"
        /**
         * A cache_store key holding JSON text, separate from the expenses table of the same name.
         */
        const val KEY_EXPENSES = "expenses"
        /**
         * A cache_store key; same text as the udhar_customers table name but lives only in
         * cache_key.
         */
        const val KEY_UDHAR_CUSTOMERS = "udhar_customers"

        /**
         * Drafts hold a cart as JSON text in cart_data.
         */
        const val SALE_DRAFTS = "sale_drafts"
        /**
         * Each return row stores its normalized payload; previouslyReturnedQuantity and the
         * reports parse that JSON rather than separate columns.
         */
        const val SALE_RETURNS = "sale_returns"
        /**
         * One row per remote operation already projected or skipped, keyed by operation id, so a
         * re-delivered pull batch does not apply the same change twice.
         */
        const val REMOTE_APPLIED = "remote_applied_operations"
        /**
         * Per-scope invoice counters used by getOrAllocateInvoiceNumber; next_value is the number
         * the next allocation will hand out.
         */
        const val DEVICE_SEQUENCES = "device_sequences"
        /**
         * Maps a sale to its allocated invoice number; both columns are unique so a sale gets one
         * number and a number belongs to one sale.
         */
        const val INVOICE_IDENTITIES = "invoice_identities"
        /**
         * Single-row table (id is forced to 1) that binds the database file to one store id.
         */
        const val LOCAL_STORE_IDENTITY = "local_store_identity"
        /**
         * Cash put into or taken out of a register session, in integer hundredths.
         */
        const val CASH_MOVEMENTS = "cash_movements"
        /**
         * Closure rows for a session, one per revision, so a re-close appends a new row that
         * points back at the previous one.
         */
        const val SETTLEMENT_CLOSURES = "settlement_closures"
        /**
         * Payments of a sale, keyed by TEXT id so command-supplied and remote ids can be stored as
         * they are.
         */
        const val SALE_PAYMENTS = "sale_payments"

        /**
         * Private duplicates of public names, used by the sync leasing and cleanup methods.
         */
        private const val TABLE_SALE_OUTBOX = "sale_outbox"
        /**
         * Same string as CACHE; used by pruneOldData.
         */
        private const val TABLE_CACHE_STORE = "cache_store"
        /**
         * Same string as SYNC_AUDIT_LOG; used by markSyncAcknowledged and logSyncEvent.
         */
        private const val TABLE_SYNC_AUDIT_LOG = "sync_audit_log"
        /**
         * Same string as SYNC_CONFLICTS; used by markSyncTerminal.
         */
        private const val TABLE_SYNC_CONFLICTS = "sync_conflicts"
        /**
         * Log tag for the Log.e calls on failed sales, pulls, metrics and integrity checks.
         */
        private const val TAG = "DatabaseHelper"
    }

    /**
     * Set true just before runFullIntegrityCheck starts its thread and reset in that thread's
     * finally block, so a second call while a check is running returns at once without starting
     * another.
     */
    private var isFullCheckRunning = false
    private var cachedDbStatus: String = "UNKNOWN"
    private var cachedDbCheckTime: Long = 0

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Write-ahead logging lets readers keep reading while a write transaction, such as a long
        // atomic sale, is open.
        db.enableWriteAheadLogging()
        // FULL makes SQLite sync the log on each commit, so a committed sale and its outbox row
        // survive a power loss together.
        db.execSQL("PRAGMA synchronous = FULL")
        // SQLite leaves foreign keys off per connection; without this the ON DELETE CASCADE on
        // sale_items and sale_payments and the session references of cash_movements and
        // settlement_closures would not be enforced.
        db.execSQL("PRAGMA foreign_keys = ON")
        // A REPLACE upsert of a cached product deletes the old row; only with recursive triggers
        // does that delete fire products_ad, which keeps the full-text index in step.
        db.execSQL("PRAGMA recursive_triggers = ON")
    }

    /**
     * A fresh install creates the current schema directly and never runs onUpgrade, so every
     * column that an upgrade step adds must also appear in the CREATE statements reached from
     * here.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Creates all operational tables, the FTS index with its triggers and all indexes.
        createSchemaV18(db)
        // Must run before onOpen, because verifyStoreIdentity reads local_store_identity on the
        // first open.
        createSchemaV20(db)
    }

    /**
     * Uses IF NOT EXISTS so the same call serves both a fresh install and the oldVersion < 20
     * upgrade step; CHECK (id = 1) keeps the table to one row, and store_id is unique.
     */
    private fun createSchemaV20(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS local_store_identity (
                id INTEGER PRIMARY KEY CHECK (id = 1),
                store_id TEXT NOT NULL UNIQUE,
                database_instance_id TEXT NOT NULL,
                created_at TEXT NOT NULL
            )
        """.trimIndent())
    }

    /**
     * Builds the whole current schema, including columns that later upgrade steps add one by one
     * (local_credit_limit, payment_method, the outbox lease columns), so a new database starts at
     * version 23 with nothing left to migrate.
     */
    private fun createSchemaV18(db: SQLiteDatabase) {
        // total_due_amount is the running balance that the udhar, sale, cancel and return commands
        // read and rewrite inside their transactions; is_deleted marks soft-deleted customers that
        // reads skip.
        db.execSQL("""
            CREATE TABLE udhar_customers (
                id TEXT PRIMARY KEY,
                full_name TEXT NOT NULL,
                phone_number TEXT,
                address TEXT,
                total_due_amount REAL NOT NULL DEFAULT 0,
                credit_score INTEGER DEFAULT 100,
                local_credit_limit REAL NOT NULL DEFAULT 0,
                local_notes TEXT,
                is_blocked INTEGER DEFAULT 0,
                last_transaction_date TEXT,
                oldest_pending_date TEXT,
                transactional_updates_enabled INTEGER NOT NULL DEFAULT 0,
                created_at TEXT,
                revision_version INTEGER NOT NULL DEFAULT 1,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                deleted_at TEXT
            )
        """.trimIndent())
        // id is TEXT so a sale credit can reuse the sale id; server_id is unique but nullable, and
        // getPendingSyncCount counts rows where it is still NULL.
        db.execSQL("""
            CREATE TABLE udhar_transactions (
                id TEXT PRIMARY KEY,
                customer_id TEXT NOT NULL,
                type TEXT NOT NULL,
                amount REAL NOT NULL,
                description TEXT,
                date TEXT NOT NULL,
                payment_method TEXT,
                is_settled INTEGER DEFAULT 0,
                server_id INTEGER UNIQUE,
                server_uuid TEXT,
                revision_version INTEGER NOT NULL DEFAULT 1,
                session_id TEXT
            )
        """.trimIndent())
        
        // One row per entity name; applyPullBatch keeps the global change cursor under entity
        // 'v1_global' in last_change_sequence.
        db.execSQL("""
            CREATE TABLE sync_watermarks (
                entity TEXT PRIMARY KEY,
                last_sync_timestamp INTEGER NOT NULL,
                last_change_sequence INTEGER,
                bootstrap_complete INTEGER DEFAULT 0,
                updated_at TEXT
            )
        """.trimIndent())

        // Keyed by a TEXT id, but the full-text index below is joined on the table's implicit
        // rowid, which REPLACE upserts change because they delete and re-insert the row.
        db.execSQL("""
            CREATE TABLE cached_products (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                sku TEXT,
                price REAL NOT NULL,
                stock REAL NOT NULL,
                image TEXT,
                is_trending INTEGER NOT NULL DEFAULT 0,
                category TEXT,
                barcode TEXT,
                category_id TEXT,
                category_name TEXT,
                variant_name TEXT,
                buying_price REAL NOT NULL DEFAULT 0,
                master_product_id TEXT,
                revision_version INTEGER NOT NULL DEFAULT 1,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                deleted_at TEXT
            )
        """.trimIndent())

        // =============================
        // OUTBOX
        // =============================
        db.execSQL("""
            CREATE TABLE sale_outbox (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                invoice_uuid TEXT,
                payload TEXT NOT NULL,
                created_at INTEGER NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                sync_status TEXT DEFAULT 'PENDING',
                operation_type TEXT,
                operation_id TEXT,
                idempotency_key TEXT,
                base_revision INTEGER,
                is_tombstone INTEGER DEFAULT 0,
                locked_at INTEGER,
                locked_by TEXT,
                lease_expires_at INTEGER,
                sequence_no INTEGER,
                depends_on_operation_id TEXT,
                payload_hash TEXT,
                next_retry_at INTEGER,
                server_entity_id TEXT,
                server_ack_payload TEXT,
                acknowledged_at INTEGER,
                entity_type TEXT,
                entity_id TEXT,
                sync_protocol_version TEXT,
                last_attempt_at INTEGER
            )
        """.trimIndent())

        // =============================
        // CACHE STORE (Flat Key-Value)
        // =============================
        db.execSQL("""
            CREATE TABLE cache_store (
                cache_key TEXT PRIMARY KEY,
                data TEXT NOT NULL,
                cached_at INTEGER NOT NULL
            )
        """.trimIndent())

        // =============================
        // FTS
        // =============================

        db.execSQL("CREATE VIRTUAL TABLE products_fts USING fts4(content='cached_products', name, sku)")

        // The index is an external-content FTS4 table that stores no copy of the text, so these
        // triggers are the only thing that adds, removes and replaces entries when cached_products
        // changes.
        db.execSQL("""
            CREATE TRIGGER products_ai AFTER INSERT ON cached_products BEGIN
                INSERT INTO products_fts(rowid, name, sku) VALUES(NEW.rowid, NEW.name, NEW.sku);
            END;
        """.trimIndent())

        // Runs BEFORE the update because deleting from an external-content FTS4 table reads the
        // row's current text from cached_products to find the terms to remove; after the update
        // those old terms could no longer be found.
        db.execSQL("""
            CREATE TRIGGER products_bu
            BEFORE UPDATE OF name, sku ON cached_products
            BEGIN
                DELETE FROM products_fts WHERE rowid = OLD.rowid;
            END;
        """.trimIndent())

        // Fires only for changes to name or sku, so the frequent stock updates done by sales,
        // returns and cancellations leave the index untouched.
        db.execSQL("""
            CREATE TRIGGER products_au
            AFTER UPDATE OF name, sku ON cached_products
            BEGIN

                INSERT INTO products_fts(rowid, name, sku)
                VALUES(NEW.rowid, NEW.name, NEW.sku);
            END;
        """.trimIndent())

        // BEFORE DELETE for the same reason as products_bu: the content row must still exist when
        // FTS4 looks up its terms.
        db.execSQL("""
            CREATE TRIGGER products_ad
            BEFORE DELETE ON cached_products
            BEGIN
                DELETE FROM products_fts
                WHERE rowid = OLD.rowid;
            END;
        """.trimIndent())


        // =============================
        // SYNC TABLES
        // =============================
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sync_audit_log (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                operation_id TEXT NOT NULL,
                operation_type TEXT NOT NULL,
                event_type TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                details TEXT,
                server_response TEXT,
                status TEXT NOT NULL
            )
        """.trimIndent())
        // getUnresolvedConflicts reads created_at by position 8 from SELECT *, so columns must
        // keep this order.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sync_conflicts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                operation_id TEXT NOT NULL,
                conflict_type TEXT NOT NULL,
                local_data TEXT NOT NULL,
                server_data TEXT,
                resolution_status TEXT DEFAULT 'UNRESOLVED',
                resolution_action TEXT,
                resolved_at INTEGER,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())
        // getEnhancedSyncStatus reads check_type, timestamp and result by positions 1, 2 and 3, so
        // the column order here is relied on.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sync_integrity_checks (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                check_type TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                result TEXT NOT NULL,
                details TEXT,
                action_taken TEXT
            )
        """.trimIndent())
        // data is a BLOB holding UTF-8 JSON; status starts at 'PENDING' and exported_at and
        // file_path stay NULL unless some other writer fills them.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS emergency_exports (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                export_type TEXT NOT NULL,
                data BLOB NOT NULL,
                created_at INTEGER NOT NULL,
                exported_at INTEGER,
                file_path TEXT,
                status TEXT DEFAULT 'PENDING'
            )
        """.trimIndent())

        // =============================
        // TRANSACTION TABLES
        // =============================
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sales (
                id TEXT PRIMARY KEY,
                bill_no TEXT,
                customer_id TEXT,
                customer_name TEXT,
                total_amount REAL NOT NULL,
                discount REAL DEFAULT 0,
                tax REAL DEFAULT 0,
                payment_status TEXT NOT NULL,
                created_at TEXT NOT NULL,
                sync_status TEXT DEFAULT 'PENDING',
                session_id TEXT,
                lifecycle_status TEXT NOT NULL DEFAULT 'ACTIVE',
                cancelled_at TEXT,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                deleted_at TEXT
            )
        """.trimIndent())


        // A payment row is deleted with its sale through the cascade; its TEXT id lets commands
        // store caller-supplied or generated UUID ids.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sale_payments (
                id TEXT PRIMARY KEY,
                sale_id TEXT NOT NULL,
                payment_method TEXT NOT NULL,
                amount REAL NOT NULL,
                FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // opening_cash is in integer hundredths; session_context_key is built by
        // openRegisterSession from device, store and register, and the partial unique index below
        // allows only one OPEN session per key.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS register_sessions (
                session_id TEXT PRIMARY KEY,
                store_id TEXT,
                device_id TEXT NOT NULL,
                register_id TEXT,
                session_context_key TEXT NOT NULL,
                business_date TEXT NOT NULL,
                opening_cash INTEGER NOT NULL,
                opened_by TEXT,
                opened_at INTEGER NOT NULL,
                closed_at INTEGER,
                status TEXT NOT NULL
            )
        """.trimIndent())
        // At most one open session per session context key
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_active_session ON register_sessions(session_context_key) WHERE status = 'OPEN'")

        // amount is in integer hundredths; direction is free text, and the reports count only "IN"
        // as money in, treating any other value as out.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS cash_movements (
                movement_id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL,
                type TEXT NOT NULL,
                direction TEXT NOT NULL,
                amount INTEGER NOT NULL,
                reason TEXT,
                created_by TEXT,
                created_at INTEGER NOT NULL,
                sync_status TEXT NOT NULL DEFAULT 'PENDING',
                FOREIGN KEY(session_id) REFERENCES register_sessions(session_id)
            )
        """.trimIndent())

        // Every money column is in integer hundredths; UNIQUE(session_id, revision) makes each
        // re-close of a session a new revision, numbered by closeRegisterSession from the highest
        // existing one.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS settlement_closures (
                closure_id TEXT PRIMARY KEY,
                session_id TEXT NOT NULL,
                business_date TEXT NOT NULL,
                revision INTEGER NOT NULL,
                previous_closure_id TEXT,
                opening_cash INTEGER NOT NULL,
                cash_sales INTEGER NOT NULL,
                cash_udhar_collections INTEGER NOT NULL,
                cash_refunds INTEGER NOT NULL,
                cash_expenses INTEGER NOT NULL,
                transaction_cash_in INTEGER NOT NULL,
                transaction_cash_out INTEGER NOT NULL,
                movement_in INTEGER NOT NULL,
                movement_out INTEGER NOT NULL,
                expected_cash INTEGER NOT NULL,
                physical_cash INTEGER NOT NULL,
                discrepancy INTEGER NOT NULL,
                transaction_count INTEGER NOT NULL,
                pending_sync_count INTEGER NOT NULL,
                closed_at INTEGER NOT NULL,
                closed_by TEXT,
                FOREIGN KEY(session_id) REFERENCES register_sessions(session_id),
                UNIQUE(session_id, revision)
            )
        """.trimIndent())

        // A unique index treats NULLs as distinct, so legacy outbox rows without a key can
        // coexist, while two rows with the same operation id cannot; commands look the key up
        // first and report a duplicate instead of hitting this constraint.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sync_outbox_idempotency ON sale_outbox(idempotency_key)")

        // Line totals are stored separately from price and quantity; createReturnAtomically
        // prefers total / quantity as the unit value when both are positive.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sale_items (
                id TEXT PRIMARY KEY,
                sale_id TEXT NOT NULL,
                product_id TEXT,
                product_name TEXT NOT NULL,
                quantity REAL NOT NULL,
                price REAL NOT NULL,
                total REAL NOT NULL,
                FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE
            )
        """.trimIndent())

        // session_id links an expense to a register session; rows are soft-deleted by
        // deleteExpenseAtomically and skipped by getExpensesDto.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS expenses (
                id TEXT PRIMARY KEY,
                category TEXT NOT NULL,
                amount REAL NOT NULL,
                description TEXT,
                date TEXT NOT NULL,
                session_id TEXT,
                sync_status TEXT DEFAULT 'PENDING',
                is_deleted INTEGER NOT NULL DEFAULT 0,
                deleted_at TEXT
            )
        """.trimIndent())

        // reference_type plus reference_id point at the sale or return that moved stock, and
        // operation_id ties the row to the outbox operation.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS stock_movements (
                id TEXT PRIMARY KEY,
                product_id TEXT NOT NULL,
                quantity REAL NOT NULL,
                type TEXT NOT NULL,
                reference_type TEXT NOT NULL,
                reference_id TEXT NOT NULL,
                operation_id TEXT NOT NULL,
                created_at TEXT NOT NULL
            )
        """.trimIndent())

        // reference_id holds the sale id even for return reversals, which lets
        // createReturnAtomically net all credit and reversals for one sale in a single query.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS ledger_entries (
                id TEXT PRIMARY KEY,
                account_type TEXT NOT NULL,
                account_id TEXT NOT NULL,
                amount REAL NOT NULL,
                entry_type TEXT NOT NULL,
                reference_id TEXT,
                operation_id TEXT,
                created_at TEXT NOT NULL
            )
        """.trimIndent())

        // Holds a cart snapshot as JSON text under a draft id.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sale_drafts (
                id TEXT PRIMARY KEY,
                customer_id TEXT,
                cart_data TEXT NOT NULL,
                created_at TEXT NOT NULL
            )
        """.trimIndent())

        // =============================
        // EXTRA TABLES
        // =============================
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sale_returns (
                id TEXT PRIMARY KEY,
                sale_id TEXT NOT NULL,
                payload TEXT NOT NULL,
                created_at TEXT NOT NULL,
                sync_status TEXT NOT NULL DEFAULT 'LOCAL_PENDING',
                FOREIGN KEY(sale_id) REFERENCES sales(id)
            )
        """.trimIndent())
        // applyPullBatch inserts here with CONFLICT_IGNORE after each operation it handles, so a
        // repeated delivery finds the row and is skipped.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS remote_applied_operations (
                operation_id TEXT PRIMARY KEY,
                change_sequence INTEGER NOT NULL,
                applied_at INTEGER NOT NULL
            )
        """.trimIndent())
        // One counter per "STORE:DEVICE" scope string built by getOrAllocateInvoiceNumber.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS device_sequences (
                scope TEXT PRIMARY KEY,
                next_value INTEGER NOT NULL
            )
        """.trimIndent())

        // sale_id is the key, so asking again for the same sale returns the stored number instead
        // of a new one.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS invoice_identities (
                sale_id TEXT PRIMARY KEY,
                invoice_number TEXT NOT NULL UNIQUE,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())
        // =============================
        // INDEXES
        // =============================
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_session ON sales(session_id)")
        // Lets the settlement and closure queries fetch a session's udhar rows without scanning
        // the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_udhar_txn_session ON udhar_transactions(session_id)")
        // Supports looking up the latest closure revision of a session.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_closure_session ON settlement_closures(session_id)")
        // Supports summing a session's cash movements by direction at close.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_movement_session ON cash_movements(session_id)")
        // Used by recoverExpiredSyncLeases to find SYNCING rows whose lease time has passed.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_lease ON sale_outbox(lease_expires_at)")
        // Supports the status filters used by the leasing query, pendingCount and the health
        // reports.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_status ON sale_outbox(sync_status)")
        // Serves the dependency lookups that decide whether a row can be leased and which
        // operation a new row must wait for.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_dependency ON sale_outbox(depends_on_operation_id, sync_status)")
        // Orders or filters applied remote operations by their server sequence.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_remote_sequence ON remote_applied_operations(change_sequence)")
        // getSyncAuditLog fetches one operation's history through this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_operation ON sync_audit_log(operation_id)")
        // The metric queries take the newest audit timestamp, optionally filtered by status or
        // event type.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_timestamp ON sync_audit_log(timestamp)")
        // Lookups of conflicts for one operation use this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_operation ON sync_conflicts(operation_id)")
        // getUnresolvedConflicts and getEnhancedSyncStatus filter on UNRESOLVED.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_status ON sync_conflicts(resolution_status)")
        // Lets the newest integrity check be found by timestamp.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_integrity_timestamp ON sync_integrity_checks(timestamp)")
        // Filters exports by status.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_export_status ON emergency_exports(status)")
    }

    /**
     * Steps are cumulative: a database at version 5 runs every block below in order, one at 20
     * only the last three. Most steps wrap statements in runCatching so a statement that fails,
     * such as adding a column that already exists, is skipped quietly; the version 18 block does
     * not, runs in one transaction, and any failing statement there rolls back the whole block and
     * throws out of onUpgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Adds the retry counter and last error text that the sync code later reads and writes.
        if (oldVersion < 6) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN last_error TEXT") }
        }
        // Image, trending flag and category for the product cache.
        if (oldVersion < 7) {
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN image TEXT") }
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN is_trending INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN category TEXT") }
        }
        // invoice_uuid ties an outbox row to its sale id.
        if (oldVersion < 8) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN invoice_uuid TEXT") }
        }
        // Creates the key-value cache used by putCache, getCache and pruneOldData.
        if (oldVersion < 9) {
            runCatching {
                db.execSQL("""
CREATE TABLE IF NOT EXISTS cache_store (
    cache_key TEXT PRIMARY KEY,
    data TEXT NOT NULL,
    cached_at INTEGER NOT NULL
)""".trimIndent())
            }
        }
        // Drops and recreates the udhar and watermark tables, so every customer, udhar transaction
        // and watermark row stored before this step is discarded.
        if (oldVersion < 10) {
            runCatching {
                // The three drops and creates share one runCatching, so an error in any statement
                // skips the rest of this block.
                db.execSQL("DROP TABLE IF EXISTS udhar_customers")
                db.execSQL("DROP TABLE IF EXISTS udhar_transactions")
                db.execSQL("DROP TABLE IF EXISTS sync_watermarks")

                db.execSQL("""
        CREATE TABLE udhar_customers (
            id TEXT PRIMARY KEY,
            full_name TEXT NOT NULL,
            phone_number TEXT,
            address TEXT,
            total_due_amount REAL NOT NULL DEFAULT 0,
            credit_score INTEGER DEFAULT 100,
            is_blocked INTEGER DEFAULT 0,
            last_transaction_date TEXT,
            created_at TEXT,
    revision_version INTEGER NOT NULL DEFAULT 1
)""".trimIndent())

                db.execSQL("""
        CREATE TABLE udhar_transactions (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            customer_id TEXT NOT NULL,
            type TEXT NOT NULL,
            amount REAL NOT NULL,
            description TEXT,
            date TEXT NOT NULL,
            is_settled INTEGER DEFAULT 0,
            server_id INTEGER UNIQUE,
    revision_version INTEGER NOT NULL DEFAULT 1
)""".trimIndent())

                db.execSQL("""
CREATE TABLE sync_watermarks (
    entity TEXT PRIMARY KEY,
    last_sync_timestamp INTEGER NOT NULL
)""".trimIndent())
            }
        }

        // Adds outbox idempotency and revision columns, each in its own runCatching so one already
        // present does not stop the others.
        if (oldVersion < 11) {
            // NOT NULL with a default fills operation_type as 'CREATE_INVOICE' on every existing
            // row.
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN operation_type TEXT NOT NULL DEFAULT 'CREATE_INVOICE'") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN idempotency_key TEXT") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN base_revision INTEGER") }
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN revision_version INTEGER NOT NULL DEFAULT 1") }
            runCatching { db.execSQL("ALTER TABLE udhar_customers ADD COLUMN revision_version INTEGER NOT NULL DEFAULT 1") }
            runCatching { db.execSQL("ALTER TABLE udhar_transactions ADD COLUMN revision_version INTEGER NOT NULL DEFAULT 1") }
        }
        // New sync_status column starts as 'PENDING' on existing rows.
        if (oldVersion < 12) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN sync_status TEXT DEFAULT 'PENDING'") }
            // Created without IF NOT EXISTS, so on a database that already has the index this
            // statement fails and runCatching drops it.
            runCatching { db.execSQL("CREATE UNIQUE INDEX idx_sync_outbox_idempotency ON sale_outbox(idempotency_key)") }
        }
        if (oldVersion < 13) {
            // External-content FTS4 index over product name and SKU, kept in step by triggers.
            runCatching {
                // External-content index over cached_products' name and sku.
                db.execSQL("""
CREATE VIRTUAL TABLE products_fts USING fts4(content='cached_products', name, sku)""".trimIndent())
                db.execSQL("""
CREATE TRIGGER products_ai AFTER INSERT ON cached_products BEGIN
    INSERT INTO products_fts(rowid, name, sku) VALUES(NEW.rowid, NEW.name, NEW.sku);
END;""".trimIndent())
                // This older form removes the index entry with the FTS4 'delete' command and the
                // OLD values, then inserts the NEW ones; version 18 replaces it.
                db.execSQL("""
CREATE TRIGGER products_au AFTER UPDATE ON cached_products BEGIN
    INSERT INTO products_fts(products_fts, rowid, name, sku) VALUES('delete', OLD.rowid, OLD.name, OLD.sku);
    INSERT INTO products_fts(rowid, name, sku) VALUES(NEW.rowid, NEW.name, NEW.sku);
END;""".trimIndent())
                db.execSQL("""
CREATE TRIGGER products_ad AFTER DELETE ON cached_products BEGIN
    INSERT INTO products_fts(products_fts, rowid, name, sku) VALUES('delete', OLD.rowid, OLD.name, OLD.sku);
END;""".trimIndent())
                // 'rebuild' refills the index from all rows of cached_products, covering products
                // cached before the index existed.
                db.execSQL("INSERT INTO products_fts(products_fts) VALUES('rebuild')")
            }
        }
        // First version of the sync tables, with INTEGER operation ids; version 18 copies them
        // into TEXT-id tables.
        if (oldVersion < 14) {
            runCatching {
                db.execSQL("""
CREATE TABLE IF NOT EXISTS sync_audit_log (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    operation_id INTEGER NOT NULL,
    operation_type TEXT NOT NULL,
    event_type TEXT NOT NULL,
    timestamp INTEGER NOT NULL,
    details TEXT,
    server_response TEXT,
    status TEXT NOT NULL
)""".trimIndent())

                db.execSQL("""
CREATE TABLE IF NOT EXISTS sync_conflicts (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    operation_id INTEGER NOT NULL,
    conflict_type TEXT NOT NULL,
    local_data TEXT NOT NULL,
    server_data TEXT,
    resolution_status TEXT DEFAULT 'UNRESOLVED',
    resolution_action TEXT,
    resolved_at INTEGER,
    created_at INTEGER NOT NULL
)""".trimIndent())

                db.execSQL("""
CREATE TABLE IF NOT EXISTS sync_integrity_checks (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    check_type TEXT NOT NULL,
    timestamp INTEGER NOT NULL,
    result TEXT NOT NULL,
    details TEXT,
    action_taken TEXT
)""".trimIndent())

                db.execSQL("""
CREATE TABLE IF NOT EXISTS emergency_exports (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    export_type TEXT NOT NULL,
    data BLOB NOT NULL,
    created_at INTEGER NOT NULL,
    exported_at INTEGER,
    file_path TEXT,
    status TEXT DEFAULT 'PENDING'
)""".trimIndent())

                db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_operation ON sync_audit_log(operation_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_timestamp ON sync_audit_log(timestamp)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_operation ON sync_conflicts(operation_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_status ON sync_conflicts(resolution_status)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_integrity_timestamp ON sync_integrity_checks(timestamp)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_export_status ON emergency_exports(status)")

                // Gives rows that reached ten or more attempts and sit in FAILED another chance by
                // returning them to PENDING.
                db.execSQL("UPDATE sale_outbox SET sync_status = 'PENDING' WHERE sync_status = 'FAILED' AND attempts >= 10")
            }
        }
        // Earlier sales and payments tables; sale_payments has an INTEGER id here, which version
        // 18 converts to TEXT.
        if (oldVersion < 15) {
            runCatching {
                db.execSQL("""
CREATE TABLE IF NOT EXISTS sales (
    id TEXT PRIMARY KEY,
    bill_no TEXT,
    customer_id TEXT,
    customer_name TEXT,
    total_amount REAL NOT NULL,
    discount REAL DEFAULT 0,
    tax REAL DEFAULT 0,
    payment_status TEXT NOT NULL,
    created_at TEXT NOT NULL,
    sync_status TEXT DEFAULT 'PENDING'
)""".trimIndent())

                db.execSQL("""
CREATE TABLE IF NOT EXISTS sale_payments (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    sale_id TEXT NOT NULL,
    payment_method TEXT NOT NULL,
    amount REAL NOT NULL,
    FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE
)""".trimIndent())
            }
        }
        // Repeats the version 11 columns without the NOT NULL default; on databases that already
        // have them the ALTERs fail and runCatching skips them.
        if (oldVersion < 16) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN operation_type TEXT") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN idempotency_key TEXT") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN base_revision INTEGER") }
        }
        // Register sessions, cash movements and closures, plus session links on sales and udhar
        // transactions.
        if (oldVersion < 17) {
            runCatching {
                db.execSQL("""
CREATE TABLE IF NOT EXISTS register_sessions (
    session_id TEXT PRIMARY KEY,
    store_id TEXT,
    device_id TEXT NOT NULL,
    register_id TEXT,
    session_context_key TEXT NOT NULL,
    business_date TEXT NOT NULL,
    opening_cash INTEGER NOT NULL,
    opened_by TEXT,
    opened_at INTEGER NOT NULL,
    closed_at INTEGER,
    status TEXT NOT NULL
)""".trimIndent())
                // At most one OPEN session per context key; openRegisterSession's insert fails
                // against this index when another is open.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_active_session ON register_sessions(session_context_key) WHERE status = 'OPEN'")
                db.execSQL("""
CREATE TABLE IF NOT EXISTS cash_movements (
    movement_id TEXT PRIMARY KEY,
    session_id TEXT NOT NULL,
    type TEXT NOT NULL,
    direction TEXT NOT NULL,
    amount INTEGER NOT NULL,
    reason TEXT,
    created_by TEXT,
    created_at INTEGER NOT NULL,
    sync_status TEXT NOT NULL DEFAULT 'PENDING',
    FOREIGN KEY(session_id) REFERENCES register_sessions(session_id)
)""".trimIndent())
                db.execSQL("""
CREATE TABLE IF NOT EXISTS settlement_closures (
    closure_id TEXT PRIMARY KEY,
    session_id TEXT NOT NULL,
    business_date TEXT NOT NULL,
    revision INTEGER NOT NULL,
    previous_closure_id TEXT,
    opening_cash INTEGER NOT NULL,
    cash_sales INTEGER NOT NULL,
    cash_udhar_collections INTEGER NOT NULL,
    cash_refunds INTEGER NOT NULL,
    cash_expenses INTEGER NOT NULL,
    transaction_cash_in INTEGER NOT NULL,
    transaction_cash_out INTEGER NOT NULL,
    movement_in INTEGER NOT NULL,
    movement_out INTEGER NOT NULL,
    expected_cash INTEGER NOT NULL,
    physical_cash INTEGER NOT NULL,
    discrepancy INTEGER NOT NULL,
    transaction_count INTEGER NOT NULL,
    pending_sync_count INTEGER NOT NULL,
    closed_at INTEGER NOT NULL,
    closed_by TEXT,
    FOREIGN KEY(session_id) REFERENCES register_sessions(session_id),
    UNIQUE(session_id, revision)
)""".trimIndent())
                // sales and udhar_transactions get session_id here; the version 18 copy of
                // udhar_transactions selects this column, so it must exist by then.
                db.execSQL("ALTER TABLE sales ADD COLUMN session_id TEXT")
                db.execSQL("ALTER TABLE udhar_transactions ADD COLUMN session_id TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_session ON sales(session_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_udhar_txn_session ON udhar_transactions(session_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_closure_session ON settlement_closures(session_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movement_session ON cash_movements(session_id)")
            }
        }
        // Runs as one transaction without runCatching, so every statement has to succeed or the
        // whole block is undone and the exception leaves onUpgrade.
        if (oldVersion < 18) {
            db.beginTransaction()
            try {
            // The new transaction tables use IF NOT EXISTS, so they are harmless if an earlier
            // step or install already made them.
            db.execSQL("""
CREATE TABLE IF NOT EXISTS sale_items (
    id TEXT PRIMARY KEY,
    sale_id TEXT NOT NULL,
    product_id TEXT,
    product_name TEXT NOT NULL,
    quantity REAL NOT NULL,
    price REAL NOT NULL,
    total REAL NOT NULL,
    FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS expenses (
    id TEXT PRIMARY KEY,
    category TEXT NOT NULL,
    amount REAL NOT NULL,
    description TEXT,
    date TEXT NOT NULL,
    session_id TEXT,
    sync_status TEXT DEFAULT 'PENDING',
    is_deleted INTEGER NOT NULL DEFAULT 0,
    deleted_at TEXT
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS stock_movements (
    id TEXT PRIMARY KEY,
    product_id TEXT NOT NULL,
    quantity REAL NOT NULL,
    type TEXT NOT NULL,
    reference_type TEXT NOT NULL,
    reference_id TEXT NOT NULL,
    operation_id TEXT NOT NULL,
    created_at TEXT NOT NULL
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS ledger_entries (
    id TEXT PRIMARY KEY,
    account_type TEXT NOT NULL,
    account_id TEXT NOT NULL,
    amount REAL NOT NULL,
    entry_type TEXT NOT NULL,
    reference_id TEXT,
    operation_id TEXT,
    created_at TEXT NOT NULL
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS sale_drafts (
    id TEXT PRIMARY KEY,
    customer_id TEXT,
    cart_data TEXT NOT NULL,
    created_at TEXT NOT NULL
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS sale_returns (
    id TEXT PRIMARY KEY,
    sale_id TEXT NOT NULL,
    payload TEXT NOT NULL,
    created_at TEXT NOT NULL,
    sync_status TEXT NOT NULL DEFAULT 'LOCAL_PENDING',
    FOREIGN KEY(sale_id) REFERENCES sales(id)
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS remote_applied_operations (
    operation_id TEXT PRIMARY KEY,
    change_sequence INTEGER NOT NULL,
    applied_at INTEGER NOT NULL
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS device_sequences (
    scope TEXT PRIMARY KEY,
    next_value INTEGER NOT NULL
)""".trimIndent())
            db.execSQL("""
CREATE TABLE IF NOT EXISTS invoice_identities (
    sale_id TEXT PRIMARY KEY,
    invoice_number TEXT NOT NULL UNIQUE,
    created_at INTEGER NOT NULL
)""".trimIndent())

            // Lease, ordering, dependency and acknowledgement columns that
            // acquireNextSyncOperation and the mark methods depend on.
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN is_tombstone INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN locked_at INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN locked_by TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN lease_expires_at INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN sequence_no INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN depends_on_operation_id TEXT")
            // operation_id, together with payload_hash below, decides a legacy row's fate in the
            // two UPDATE statements that follow later in this block.
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN operation_id TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN payload_hash TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN next_retry_at INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN server_entity_id TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN server_ack_payload TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN acknowledged_at INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN entity_type TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN entity_id TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN sync_protocol_version TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN last_attempt_at INTEGER")
            // Product fields that upsertProducts and getProducts read and write.
            db.execSQL("ALTER TABLE cached_products ADD COLUMN barcode TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN category_id TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN category_name TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN variant_name TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN buying_price REAL NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN master_product_id TEXT")
            // Replace the FTS4 triggers with ones that delete the old index row
            // before a change and insert the new one after, then rebuild the index.
            db.execSQL("DROP TRIGGER IF EXISTS products_ai")
            // All three old triggers are dropped by name before the new set is created, so a
            // database never has two triggers maintaining the index.
            db.execSQL("DROP TRIGGER IF EXISTS products_au")
            db.execSQL("DROP TRIGGER IF EXISTS products_ad")
            db.execSQL(
                "CREATE TRIGGER products_ai\n" +
                    "AFTER INSERT ON cached_products\n" +
                    "BEGIN\n" +
                    "    INSERT INTO products_fts(rowid, name, sku)\n" +
                    "    VALUES(NEW.rowid, NEW.name, NEW.sku);\n" +
                    "END;"
            )
            db.execSQL(
                "CREATE TRIGGER products_bu\n" +
                    "BEFORE UPDATE OF name, sku ON cached_products\n" +
                    "BEGIN\n" +
                    "    DELETE FROM products_fts WHERE rowid = OLD.rowid;\n" +
                    "END;"
            )
            db.execSQL(
                "CREATE TRIGGER products_au\n" +
                    "AFTER UPDATE OF name, sku ON cached_products\n" +
                    "BEGIN\n\n" +
                    "    INSERT INTO products_fts(rowid, name, sku)\n" +
                    "    VALUES(NEW.rowid, NEW.name, NEW.sku);\n" +
                    "END;"
            )
            db.execSQL(
                "CREATE TRIGGER products_ad\n" +
                    "BEFORE DELETE ON cached_products\n" +
                    "BEGIN\n" +
                    "    DELETE FROM products_fts\n" +
                    "    WHERE rowid = OLD.rowid;\n" +
                    "END;"
            )
            // Rebuilds the index once after the trigger swap so entries match the current product
            // rows.
            db.execSQL("INSERT INTO products_fts(products_fts) VALUES('rebuild')")
            // Lifecycle and soft-delete columns that cancelSaleAtomically and the read queries
            // filter on.
            db.execSQL("ALTER TABLE sales ADD COLUMN lifecycle_status TEXT NOT NULL DEFAULT 'ACTIVE'")
            db.execSQL("ALTER TABLE sales ADD COLUMN cancelled_at TEXT")
            db.execSQL("ALTER TABLE sales ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE sales ADD COLUMN deleted_at TEXT")
            // Version 19 tries the same two columns again inside runCatching, which then fails
            // harmlessly.
            db.execSQL("ALTER TABLE udhar_customers ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE udhar_customers ADD COLUMN deleted_at TEXT")
            // Pending rows that already carry an operation id and payload hash are
            // queued for retry; rows missing either are marked as conflicts for review.
            db.execSQL(
                "UPDATE sale_outbox SET sync_status = 'RETRY_PENDING' " +
                    "WHERE sync_status IN ('PENDING','FAILED') AND operation_id IS NOT NULL " +
                    "AND payload_hash IS NOT NULL"
            )
            // Rows moved to RETRY_PENDING by the statement before no longer match 'PENDING' or
            // 'FAILED', so no row is given both outcomes.
            db.execSQL(
                "UPDATE sale_outbox SET sync_status = 'CONFLICT', " +
                    "last_error = 'LEGACY_V17_OPERATION_REQUIRES_REVIEW' " +
                    "WHERE sync_status IN ('PENDING','FAILED') AND " +
                    "(operation_id IS NULL OR payload_hash IS NULL)"
            )
            // Outbox indexes for leasing and dependency lookups.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_lease ON sale_outbox(lease_expires_at)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_status ON sale_outbox(sync_status)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_dependency ON sale_outbox(depends_on_operation_id, sync_status)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_remote_sequence ON remote_applied_operations(change_sequence)")

            // Adds the change cursor and bootstrap flag that applyPullBatch and
            // getChangeSequenceWatermark use.
            db.execSQL("ALTER TABLE sync_watermarks ADD COLUMN last_change_sequence INTEGER")
            db.execSQL("ALTER TABLE sync_watermarks ADD COLUMN bootstrap_complete INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE sync_watermarks ADD COLUMN updated_at TEXT")
            // Must run before the udhar_transactions copy further down, whose SELECT reads
            // server_uuid.
            db.execSQL("ALTER TABLE udhar_transactions ADD COLUMN server_uuid TEXT")

            // SQLite cannot change a column's type with ALTER, so the table is renamed, recreated
            // with operation_id TEXT, filled by a copy that casts each old value, and the old
            // table dropped.
            db.execSQL("ALTER TABLE sync_audit_log RENAME TO sync_audit_log_old")
            db.execSQL("""
CREATE TABLE IF NOT EXISTS sync_audit_log (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    operation_id TEXT NOT NULL,
    operation_type TEXT NOT NULL,
    event_type TEXT NOT NULL,
    timestamp INTEGER NOT NULL,
    details TEXT,
    server_response TEXT,
    status TEXT NOT NULL
)""".trimIndent())
            // Copies ids as they were, so existing audit rows keep their numbers and AUTOINCREMENT
            // continues after them.
            db.execSQL("INSERT INTO sync_audit_log (id, operation_id, operation_type, event_type, timestamp, details, server_response, status) " +
                "SELECT id, CAST(operation_id AS TEXT), operation_type, event_type, timestamp, details, server_response, status FROM sync_audit_log_old")
            db.execSQL("DROP TABLE sync_audit_log_old")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_operation ON sync_audit_log(operation_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_timestamp ON sync_audit_log(timestamp)")

            // Same rename, recreate, copy and drop sequence, changing operation_id to TEXT.
            db.execSQL("ALTER TABLE sync_conflicts RENAME TO sync_conflicts_old")
            db.execSQL("""
CREATE TABLE IF NOT EXISTS sync_conflicts (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    operation_id TEXT NOT NULL,
    conflict_type TEXT NOT NULL,
    local_data TEXT NOT NULL,
    server_data TEXT,
    resolution_status TEXT DEFAULT 'UNRESOLVED',
    resolution_action TEXT,
    resolved_at INTEGER,
    created_at INTEGER NOT NULL
)""".trimIndent())
            db.execSQL("INSERT INTO sync_conflicts (id, operation_id, conflict_type, local_data, server_data, resolution_status, resolution_action, resolved_at, created_at) " +
                "SELECT id, CAST(operation_id AS TEXT), conflict_type, local_data, server_data, resolution_status, resolution_action, resolved_at, created_at FROM sync_conflicts_old")
            db.execSQL("DROP TABLE sync_conflicts_old")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_operation ON sync_conflicts(operation_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_status ON sync_conflicts(resolution_status)")
            // IF NOT EXISTS covers databases where version 12 already created it.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sync_outbox_idempotency ON sale_outbox(idempotency_key)")

            // Converts payment ids from INTEGER to TEXT; CAST turns each number into its decimal
            // text, such as 17 into '17'.
            db.execSQL("ALTER TABLE sale_payments RENAME TO sale_payments_old")
            db.execSQL("""
CREATE TABLE IF NOT EXISTS sale_payments (
    id TEXT PRIMARY KEY,
    sale_id TEXT NOT NULL,
    payment_method TEXT NOT NULL,
    amount REAL NOT NULL,
    FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE
)""".trimIndent())
            db.execSQL("INSERT INTO sale_payments (id, sale_id, payment_method, amount) " +
                "SELECT CAST(id AS TEXT), sale_id, payment_method, amount FROM sale_payments_old")
            db.execSQL("DROP TABLE sale_payments_old")

            // Converts transaction ids from INTEGER to TEXT. The new table has no payment_method
            // column; version 23 adds it afterwards.
            db.execSQL("ALTER TABLE udhar_transactions RENAME TO udhar_transactions_old")
            db.execSQL("""
CREATE TABLE udhar_transactions (
    id TEXT PRIMARY KEY,
    customer_id TEXT NOT NULL,
    type TEXT NOT NULL,
    amount REAL NOT NULL,
    description TEXT,
    date TEXT NOT NULL,
    is_settled INTEGER DEFAULT 0,
    server_id INTEGER UNIQUE,
    server_uuid TEXT,
    revision_version INTEGER NOT NULL DEFAULT 1,
    session_id TEXT
)""".trimIndent())
            // Reads server_uuid (added earlier in this block) and session_id (added by version
            // 17), so those steps have to come first.
            db.execSQL("INSERT INTO udhar_transactions (id, customer_id, type, amount, description, date, is_settled, server_id, server_uuid, revision_version, session_id) " +
                "SELECT CAST(id AS TEXT), customer_id, type, amount, description, date, is_settled, server_id, server_uuid, revision_version, session_id FROM udhar_transactions_old")
            db.execSQL("DROP TABLE udhar_transactions_old")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_udhar_txn_session ON udhar_transactions(session_id)")
                // Marks the version 18 work for commit; endTransaction then commits it, or rolls
                // it all back if any statement threw before this line.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        // Adds the soft-delete columns where they are still missing. Each ALTER has its own
        // runCatching, because a duplicate-column error fails only that statement and leaves the
        // transaction usable for the rest.
        if (oldVersion < 19) {
            db.beginTransaction()
            try {
                runCatching { db.execSQL("ALTER TABLE udhar_customers ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0") }
                runCatching { db.execSQL("ALTER TABLE udhar_customers ADD COLUMN deleted_at TEXT") }
                runCatching { db.execSQL("ALTER TABLE sales ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0") }
                runCatching { db.execSQL("ALTER TABLE sales ADD COLUMN deleted_at TEXT") }
                runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0") }
                runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN deleted_at TEXT") }
                runCatching { db.execSQL("ALTER TABLE expenses ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0") }
                runCatching { db.execSQL("ALTER TABLE expenses ADD COLUMN deleted_at TEXT") }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        // Databases created before version 20 get the identity table here; onOpen then fills it on
        // the next open.
        if (oldVersion < 20) createSchemaV20(db)
        if (oldVersion < 21) {
            // Read the actual columns so ALTER TABLE is only issued for missing ones.
            val columns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(cached_products)", null).use { cursor ->
                while (cursor.moveToNext()) columns += cursor.getString(1)
            }
            if ("is_deleted" !in columns) db.execSQL(
                "ALTER TABLE cached_products ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0")
            if ("deleted_at" !in columns) db.execSQL(
                "ALTER TABLE cached_products ADD COLUMN deleted_at TEXT")
        }
        // Local customer fields, added only where missing, so a table that already has them is
        // left as it is.
        if (oldVersion < 22) {
            val columns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(udhar_customers)", null).use { cursor ->
                while (cursor.moveToNext()) columns += cursor.getString(1)
            }
            if ("local_credit_limit" !in columns) db.execSQL(
                "ALTER TABLE udhar_customers ADD COLUMN local_credit_limit REAL NOT NULL DEFAULT 0")
            if ("local_notes" !in columns) db.execSQL(
                "ALTER TABLE udhar_customers ADD COLUMN local_notes TEXT")
            if ("oldest_pending_date" !in columns) db.execSQL(
                "ALTER TABLE udhar_customers ADD COLUMN oldest_pending_date TEXT")
            if ("transactional_updates_enabled" !in columns) db.execSQL(
                "ALTER TABLE udhar_customers ADD COLUMN transactional_updates_enabled INTEGER NOT NULL DEFAULT 0")
        }
        // Adds payment_method to udhar_transactions, which the version 18 rebuild left out; new
        // installs already have it.
        if (oldVersion < 23) {
            val columns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(udhar_transactions)", null).use { cursor ->
                while (cursor.moveToNext()) columns += cursor.getString(1)
            }
            if ("payment_method" !in columns) db.execSQL(
                "ALTER TABLE udhar_transactions ADD COLUMN payment_method TEXT")
        }
    }

    /**
     * Runs on every open after any create or upgrade, so a store mismatch makes the first
     * readableDatabase or writableDatabase access of any method throw.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        verifyStoreIdentity(db, expectedStoreId)
    }

    /**
     * Binds the database to a store on first open and refuses to open a
     * database that belongs to a different store.
     */
    private fun verifyStoreIdentity(db: SQLiteDatabase, expectedStoreId: String) {
        // Reads the single identity row; null means this file has not yet been bound to a store.
        val storedId = db.rawQuery("SELECT store_id FROM local_store_identity WHERE id = 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        // First open: the file is claimed for expectedStoreId, with a random instance id and a UTC
        // creation time, and the check ends there.
        if (storedId == null) {
            val instanceId = UUID.randomUUID().toString()
            // Formats milliseconds in UTC with a literal Z, the same form utcIsoNow produces.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            val createdAt = format.format(Date())
            db.execSQL(
                "INSERT INTO local_store_identity (id, store_id, database_instance_id, created_at) VALUES (?, ?, ?, ?)",
                arrayOf<Any>(1, expectedStoreId, instanceId, createdAt)
            )
            return
        }
        // A file created for store "A" and opened with expectedStoreId "B" throws
        // STORE_DB_IDENTITY_MISMATCH, and the helper cannot be used on that file.
        if (storedId != expectedStoreId) {
            throw IllegalStateException("STORE_DB_IDENTITY_MISMATCH: Expected $expectedStoreId but found $storedId")
        }
    }

    /**
     * Replaces the whole cache from Product objects in one transaction, writing only eight
     * columns; barcode, category fields, buying price and the rest fall back to their defaults.
     */
    fun replaceProducts(products: List<Product>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Each deleted row fires products_ad, removing its index entry before the row goes.
            db.delete("cached_products", null, null)
            for (product in products) {
                val values = ContentValues().apply {
                    put("id", product.id)
                    put("name", product.name)
                    put("sku", product.sku)
                    put("price", product.price)
                    put("stock", product.stock)
                    put("image", product.image)
                    put("is_trending", if (product.isTrending) 1 else 0)
                    put("category", product.category)
                }
                // insert returns -1 on a failed row instead of throwing, so a rejected product is
                // left out while the rest of the transaction still commits.
                db.insert("cached_products", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Inserts or replaces products by id; entries without an id are skipped. */
    fun upsertProducts(jsonArray: JSONArray) {
        // All items go in one transaction; an exception from any of them rolls back the whole
        // batch.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped.
                val item = jsonArray.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val values = ContentValues().apply {
                    put("id", id)
                    put("name", item.optString("name", "Unknown Product"))
                    // sku falls back to barcode and barcode (below) falls back to sku, so a
                    // payload with only one of them fills both columns with the same value.
                    put("sku", item.optString("sku", item.optString("barcode", "")))
                    put("price", item.optDouble("price", 0.0))
                    // Accepts either stock or stock_quantity, preferring stock.
                    put("stock", item.optDouble("stock", item.optDouble("stock_quantity", 0.0)))
                    put("image", item.optString("image", ""))
                    put("is_trending", if (item.optBoolean("is_trending", false)) 1 else 0)
                    // category and category_name fill each other the same way as sku and barcode.
                    put("category", item.optString("category", item.optString("category_name", "")))
                    put("barcode", item.optString("barcode", item.optString("sku", "")))
                    put("category_id", item.optString("category_id", ""))
                    put("category_name", item.optString("category_name", item.optString("category", "")))
                    put("variant_name", item.optString("variant_name", ""))
                    // buying_price falls back to purchase_price, then 0.
                    put("buying_price", item.optDouble("buying_price", item.optDouble("purchase_price", 0.0)))
                    put("master_product_id", item.optString("master_product_id", ""))
                    // A missing revision is stored as 1.
                    put("revision_version", item.optInt("revision_version", 1))
                }
                // REPLACE deletes the existing row and inserts a new one, so any column not set
                // here (is_deleted, deleted_at) returns to its default; an upsert revives a
                // soft-deleted product.
                db.insertWithOnConflict("cached_products", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Replaces the whole product cache; refused while local operations are still pending. */
    fun replaceProductsSnapshot(jsonArray: JSONArray) {
        // Checked before the transaction, so nothing has been deleted when the exception is
        // thrown. pendingCount counts PENDING, LOCAL_PENDING and RETRY_PENDING rows; a row in
        // SYNCING does not block the replacement.
        if (pendingCount() > 0) {
            throw IllegalStateException("PENDING_LOCAL_OPERATIONS")
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete and all inserts share the transaction, so readers never see an emptied
            // cache after a failure.
            db.delete("cached_products", null, null)
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val values = ContentValues().apply {
                    put("id", id)
                    put("name", item.optString("name", "Unknown Product"))
                    put("sku", item.optString("sku", item.optString("barcode", "")))
                    put("price", item.optDouble("price", 0.0))
                    put("stock", item.optDouble("stock", item.optDouble("stock_quantity", 0.0)))
                    put("image", item.optString("image", ""))
                    put("is_trending", if (item.optBoolean("is_trending", false)) 1 else 0)
                    put("category", item.optString("category", item.optString("category_name", "")))
                    put("barcode", item.optString("barcode", item.optString("sku", "")))
                    put("category_id", item.optString("category_id", ""))
                    put("category_name", item.optString("category_name", item.optString("category", "")))
                    put("variant_name", item.optString("variant_name", ""))
                    put("buying_price", item.optDouble("buying_price", item.optDouble("purchase_price", 0.0)))
                    put("master_product_id", item.optString("master_product_id", ""))
                    put("revision_version", item.optInt("revision_version", 1))
                }
                // insertOrThrow makes a duplicate id in the array throw, which rolls back the
                // delete as well and leaves the old cache in place.
                db.insertOrThrow("cached_products", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Wraps one product in an array so it takes the same mapping and REPLACE path as a batch.
     */
    fun upsertProductSnapshot(product: JSONObject) {
        upsertProducts(JSONArray().put(product))
    }

    /** Upserts a product snapshot but keeps the locally cached stock if the product is already cached. */
    @Throws(JSONException::class)
    fun mergeProductSnapshotPreserveStock(product: JSONObject) {
        // A product without an id is ignored without error.
        val id = product.optString("id")
        if (id.isBlank()) return
        // Reads the current stock before merging; null means the product is not cached yet and the
        // snapshot's stock is kept.
        val localStock = readableDatabase.rawQuery(
            "SELECT stock FROM cached_products WHERE id = ? LIMIT 1",
            arrayOf(id)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else null
        }
        // Copies through toString so the caller's JSONObject is not changed.
        val merged = JSONObject(product.toString())
        if (localStock != null) {
            // The local count overrides the server's: a snapshot with stock 12 for a product
            // cached with 9 is written back with 9.
            merged.put("stock", localStock)
        }
        // The merged object goes through upsertProducts, so the REPLACE rules there apply.
        upsertProducts(JSONArray().put(merged))
    }

    /**
     * The delete fires products_ad, so the product also leaves the search index.
     */
    fun removeCachedProduct(productId: String): Boolean {
        return writableDatabase.delete("cached_products", "id = ?", arrayOf(productId)) >= 0
    }

    /**
     * Reads cached products ordered by name. A non-blank search query is reduced to
     * alphanumeric words and matched as prefixes against the full-text index.
     */
    @Throws(JSONException::class)
    fun getProducts(limit: Int, offset: Int, searchQuery: String?): JSONArray {
        // Used by the search, POS and admin DTO readers; results are always ordered by product
        // name.
        val db = readableDatabase
        val array = JSONArray()
        // The search query joins cached_products to the index by rowid and filters with MATCH; the
        // plain query reads the table alone.
        val sql = if (!searchQuery.isNullOrBlank())
            "SELECT p.id,p.name,p.sku,p.price,p.stock,p.image,p.is_trending,p.category,p.barcode,p.category_id,p.category_name,p.variant_name,p.buying_price,p.master_product_id FROM cached_products p JOIN products_fts fts ON p.rowid=fts.rowid WHERE products_fts MATCH ? ORDER BY p.name LIMIT ? OFFSET ?"
        else
            "SELECT p.id,p.name,p.sku,p.price,p.stock,p.image,p.is_trending,p.category,p.barcode,p.category_id,p.category_name,p.variant_name,p.buying_price,p.master_product_id FROM cached_products p ORDER BY p.name LIMIT ? OFFSET ?"
        val args = if (!searchQuery.isNullOrBlank()) {
            // Removes every character outside a-z, A-Z, 0-9 and space, including accented and
            // non-Latin letters.
            val cleaned = Regex("[^a-zA-Z0-9 ]").replace(searchQuery, "").trim()
            // Splits on whitespace and drops empty pieces: "Rice-5kg  bag" becomes "Rice5kg  bag"
            // and then the terms "Rice5kg" and "bag".
            val terms = Regex("\\s+").split(cleaned).filter { !it.isBlank() }
            // Each term gets a trailing * for prefix matching, so the MATCH string becomes
            // "Rice5kg* bag*", which FTS4 treats as both terms required.
            arrayOf(terms.joinToString(" ") { "$it*" }, limit.toString(), offset.toString())
        } else {
            arrayOf(limit.toString(), offset.toString())
        }
        // The cursor is closed by use even if building a JSON item throws.
        db.rawQuery(sql, args).use { cursor ->
            while (cursor.moveToNext()) {
                val item = JSONObject()
                item.put("id", cursor.getString(0))
                item.put("name", cursor.getString(1))
                // NULL text columns are sent as empty strings rather than JSON null.
                item.put("sku", cursor.getString(2) ?: "")
                item.put("price", cursor.getDouble(3))
                item.put("stock", cursor.getDouble(4))
                item.put("image", cursor.getString(5) ?: "")
                item.put("is_trending", cursor.getInt(6) == 1)
                item.put("category", cursor.getString(7) ?: "")
                // barcode falls back to sku when NULL, mirroring the write-side fallback.
                item.put("barcode", cursor.getString(8) ?: cursor.getString(2) ?: "")
                item.put("category_id", cursor.getString(9) ?: "")
                // category_name falls back to category, then to an empty string.
                item.put("category_name", cursor.getString(10) ?: cursor.getString(7) ?: "")
                item.put("variant_name", cursor.getString(11) ?: "")
                item.put("buying_price", cursor.getDouble(12))
                item.put("master_product_id", cursor.getString(13) ?: "")
                array.put(item)
            }
        }
        return array
    }

    /** Get all products as DTOs for POS backend. */
    @Throws(JSONException::class)
    fun getPosProductsDto(searchQuery: String? = null): String {
        // Capped at 10000 rows from offset 0; products past that are not returned.
        return getProducts(10000, 0, searchQuery).toString()
    }

    /** Get all products as DTOs for admin backend. */
    @Throws(JSONException::class)
    fun getAdminProductsDto(searchQuery: String? = null): String {
        // Wraps the same product list in a page envelope with a fixed page 1 and limit 10000.
        return JSONObject()
            .put("products", getProducts(10000, 0, searchQuery))
            .put("page", 1)
            .put("limit", 10000)
            .put("source", "sqlite")
            .toString()
    }

    /** Get customers for admin backend, with a due and collection summary. */
    @Throws(JSONException::class)
    fun getAdminCustomersDto(): String {
        // Lists live customers with the largest due first (ties by name) and totals due amounts in
        // the same pass.
        val db = readableDatabase
        val customers = JSONArray()
        var totalDue = 0.0
        var pendingCustomers = 0
        db.rawQuery(
            "SELECT id,full_name,phone_number,address,total_due_amount,credit_score,\n       local_credit_limit,local_notes,is_blocked,last_transaction_date,\n       oldest_pending_date,transactional_updates_enabled,created_at\n  FROM udhar_customers\n WHERE is_deleted=0\n ORDER BY total_due_amount DESC, full_name",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Only positive balances count towards total_due and pending_customers; customers
                // at zero or below are listed but not counted there.
                val due = cursor.getDouble(4)
                if (due > 0.0) {
                    totalDue += due
                    pendingCustomers++
                }
                val customer = JSONObject()
                customer.put("id", cursor.getString(0))
                // Several values are written under two keys (name and full_name, phone_no and
                // phone_number, total_due_amount and total_unpaid, is_blocked and
                // is_blocked_locally), so readers of either key get the value.
                customer.put("name", cursor.getString(1))
                customer.put("full_name", cursor.getString(1))
                customer.put("phone_no", cursor.getString(2) ?: "")
                customer.put("phone_number", cursor.getString(2) ?: "")
                customer.put("address", cursor.getString(3) ?: "")
                customer.put("total_due_amount", due)
                customer.put("total_unpaid", due)
                customer.put("credit_score", cursor.getInt(5))
                customer.put("local_credit_limit", cursor.getDouble(6))
                customer.put("local_notes", cursor.getString(7) ?: "")
                customer.put("is_blocked", cursor.getInt(8))
                customer.put("is_blocked_locally", cursor.getInt(8))
                customer.put("last_transaction_date", cursor.getString(9))
                customer.put("last_txn_date", cursor.getString(9))
                customer.put("oldest_pending_date", cursor.getString(10))
                customer.put("transactional_updates_enabled", cursor.getInt(11) == 1)
                customer.put("created_at", cursor.getString(12))
                customers.put(customer)
            }
        }
        // The first day of the current UTC month as yyyy-MM-dd; comparing it to substr(date,1,10)
        // works because ISO dates sort as text.
        val monthStart = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).toString()
        // Sums all three payment types received since the month start; an empty result is 0
        // through COALESCE.
        val collectedThisMonth = db.rawQuery(
            "SELECT COALESCE(SUM(amount),0) FROM udhar_transactions WHERE type IN ('PAYMENT_RECEIVED','PAYMENT_RECEIVED_CASH','PAYMENT_RECEIVED_UPI') AND substr(date,1,10)>=?",
            arrayOf(monthStart)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
        }
        return JSONObject()
            .put("success", true)
            .put("customers", customers)
            .put(
                "summary",
                JSONObject()
                    .put("total_due", totalDue)
                    .put("pending_customers", pendingCustomers)
                    .put("total_customers", customers.length())
                    .put("collected_this_month", collectedThisMonth)
            )
            .put("source", "sqlite")
            .toString()
    }

    /**
     * Builds a customer summary over a window of recent UTC days from local sales, returns,
     * payments and udhar entries.
     */
    fun getCustomerInsights(customerId: String, days: Int): String {
        val db = readableDatabase
        // Only 7, 30, 90, 180 or 365 are accepted; any other value, such as 45, becomes 90.
        val window = if (days in listOf(7, 30, 90, 180, 365)) days else 90
        // The window includes today: for 7 days the cutoff is six days back, so seven calendar
        // days are covered.
        val cutoff = LocalDate.now(ZoneOffset.UTC).minusDays((window - 1).toLong()).toString()
        // The early return inside use leaves the whole function with CUSTOMER_NOT_FOUND, and use
        // still closes the cursor; deleted customers are also not found.
        val customer = db.rawQuery(
            "SELECT id,full_name,phone_number,total_due_amount,credit_score,created_at FROM udhar_customers WHERE id=? AND is_deleted=0 LIMIT 1",
            arrayOf(customerId)
        ).use { c -> if (!c.moveToFirst()) return JSONObject().put("error", "CUSTOMER_NOT_FOUND").toString(); JSONObject().apply{put("id",c.getString(0));put("name",c.getString(1));put("phone_no",c.getString(2)?:"");put("outstanding",c.getDouble(3));put("trust_score",c.getInt(4));put("created_at",c.getString(5))} }
        var orders = 0; var spend = 0.0; var first: String? = null; var last: String? = null
        // Counts non-deleted sales in the window with their total and the first and last
        // created_at strings; cancelled sales are soft-deleted and so left out.
        db.rawQuery("SELECT COUNT(*),COALESCE(SUM(total_amount),0),MIN(created_at),MAX(created_at) FROM sales WHERE customer_id=? AND is_deleted=0 AND substr(created_at,1,10)>=?", arrayOf(customerId, cutoff)).use { c -> if (c.moveToFirst()) { orders=c.getInt(0); spend=c.getDouble(1); first=c.getString(2); last=c.getString(3) } }
        // Subtracts each return's stored return_value for this customer's sales, using the return
        // date for the window; a payload that fails to parse subtracts 0.
        db.rawQuery("SELECT r.payload FROM sale_returns r JOIN sales s ON s.id=r.sale_id WHERE s.customer_id=? AND substr(r.created_at,1,10)>=?", arrayOf(customerId, cutoff)).use { c ->
            while (c.moveToNext()) {
                spend -= try { JSONObject(c.getString(0)).optDouble("return_value", 0.0) } catch (_: Throwable) { 0.0 }
            }
        }
        // Spend is floored at 0 when returns exceed sales in the window.
        spend = maxOf(0.0, spend)
        val payments = JSONObject()
        // Groups payments by upper-cased method, so "upi" and "UPI" merge; a NULL method appears
        // as UNKNOWN.
        db.rawQuery("SELECT UPPER(payment_method),COUNT(*),COALESCE(SUM(amount),0) FROM sale_payments p JOIN sales s ON s.id=p.sale_id WHERE s.customer_id=? AND s.is_deleted=0 AND substr(s.created_at,1,10)>=? GROUP BY UPPER(payment_method)", arrayOf(customerId, cutoff)).use { c -> while (c.moveToNext()) payments.put(c.getString(0) ?: "UNKNOWN", JSONObject().put("count", c.getInt(1)).put("amount", c.getDouble(2))) }
        var creditGiven = 0.0
        var creditSettled = 0.0
        // Sums udhar rows by type; CREDIT_REVERSAL is counted with payments as settled credit, and
        // other types are ignored.
        db.rawQuery("SELECT type,COALESCE(SUM(amount),0) FROM udhar_transactions WHERE customer_id=? AND substr(date,1,10)>=? GROUP BY type", arrayOf(customerId, cutoff)).use { c ->
            while (c.moveToNext()) when (c.getString(0)) {
                "CREDIT_GIVEN" -> creditGiven += c.getDouble(1)
                "PAYMENT_RECEIVED", "PAYMENT_RECEIVED_CASH", "PAYMENT_RECEIVED_UPI", "CREDIT_REVERSAL" ->
                    creditSettled += c.getDouble(1)
            }
        }
        // Mean number of days between visits, spread over the gaps between the period's orders
        val averageGap = try {
            // Needs at least two orders: 3 orders whose first and last are 10 days apart give 10 /
            // 2 = 5 days. A timestamp OffsetDateTime cannot parse makes the whole value null.
            if (orders <= 1 || first.isNullOrBlank() || last.isNullOrBlank()) null else {
                val firstMillis=OffsetDateTime.parse(first!!).toInstant().toEpochMilli(); val lastMillis=OffsetDateTime.parse(last!!).toInstant().toEpochMilli(); maxOf(0L, kotlin.math.round((lastMillis-firstMillis)/86_400_000.0/(orders-1)).toLong())
            }
        } catch (_: Throwable) { null }
        // Turns the per-method map into an array of {method, count, amount} objects.
        val byMethod = JSONArray(); payments.keys().forEach { key -> byMethod.put(JSONObject().put("method", key).put("count", payments.getJSONObject(key).getInt("count")).put("amount", payments.getJSONObject(key).getDouble("amount"))) }
        return JSONObject().apply {
            put("customer", customer); put("period_days", window)
            // repayment_ratio is settled over given, capped at 1: 1200 settled against 1000 given
            // gives 1.0, and with nothing given it is JSON null.
            put("summary", JSONObject().apply { put("orders", orders); put("spend", spend); put("avg_order", if (orders>0) spend/orders else 0.0); put("first_visit", first); put("last_visit", last); put("average_visit_gap_days", averageGap ?: JSONObject.NULL); put("outstanding", customer.optDouble("outstanding", 0.0)); put("credit_given", creditGiven); put("credit_paid_or_reversed", creditSettled); put("repayment_ratio", if (creditGiven > 0.0) minOf(1.0, creditSettled / creditGiven) else JSONObject.NULL) })
            put("payment_mix", byMethod); put("basis", "LOCAL_DEVICE_RECORDS")
        }.toString()
    }

    /**
     * Lists live expenses newest date first; limit reports the number of rows returned.
     */
    fun getExpensesDto(): String {
        val expenses = JSONArray()
        // date is sent under both expense_date and date.
        readableDatabase.rawQuery("SELECT id,date,category,amount,description,session_id,sync_status FROM expenses WHERE is_deleted=0 ORDER BY date DESC", null).use { c ->
            while (c.moveToNext()) expenses.put(JSONObject().apply { put("id",c.getString(0)); put("expense_date",c.getString(1)); put("date",c.getString(1)); put("category",c.getString(2)); put("amount",c.getDouble(3)); put("description",c.getString(4) ?: ""); put("session_id",c.getString(5)); put("sync_status",c.getString(6)) })
        }
        return JSONObject().put("expenses", expenses).put("page",1).put("limit",expenses.length()).put("source","sqlite").toString()
    }

    /**
     * Returns the 500 newest non-deleted sales by created_at text, which orders correctly for the
     * ISO timestamps written here.
     */
    fun getLocalInvoicesDto(): String {
        val arr = JSONArray()
        readableDatabase.rawQuery("SELECT id,bill_no,customer_id,customer_name,total_amount,payment_status,created_at,sync_status,lifecycle_status FROM sales WHERE is_deleted=0 ORDER BY created_at DESC LIMIT 500", null).use { c ->
            while (c.moveToNext()) arr.put(JSONObject().apply { put("id",c.getString(0)); put("bill_no",c.getString(1)); put("customer_id",c.getString(2)); put("customer_name",c.getString(3) ?: "Walk-in"); put("total_amount",c.getDouble(4)); put("payment_status",c.getString(5)); put("created_at",c.getString(6)); put("sync_status",c.getString(7)); put("lifecycle_status",c.getString(8)) })
        }
        return JSONObject().put("invoices", arr).put("source", "sqlite").toString()
    }

    /**
     * Reads by id without an is_deleted filter, so cancelled sales still return their detail.
     */
    fun getLocalInvoiceDetail(invoiceId: String): String {
        val db = readableDatabase
        val sale = db.rawQuery("SELECT id,bill_no,customer_id,customer_name,total_amount,discount,tax,payment_status,created_at,sync_status,lifecycle_status FROM sales WHERE id=? LIMIT 1", arrayOf(invoiceId)).use { c ->
            if (!c.moveToFirst()) null else JSONObject().apply { put("id",c.getString(0)); put("invoice_id",c.getString(0)); put("bill_no",c.getString(1)); put("receipt_number",c.getString(1)); put("customer_id",c.getString(2)); put("customer_name",c.getString(3) ?: "Walk-in"); put("total_amount",c.getDouble(4)); put("discount",c.getDouble(5)); put("tax",c.getDouble(6)); put("payment_status",c.getString(7)); put("created_at",c.getString(8)); put("sync_status",c.getString(9)); put("lifecycle_status",c.getString(10)) }
        } ?: return JSONObject().put("error", "INVOICE_NOT_FOUND").toString()
        val items = JSONArray()
        db.rawQuery("SELECT id,product_id,product_name,quantity,price,total FROM sale_items WHERE sale_id=?", arrayOf(invoiceId)).use { c -> while (c.moveToNext()) items.put(JSONObject().apply { put("id",c.getString(0)); put("product_id",c.getString(1)); put("product_name",c.getString(2)); put("name",c.getString(2)); put("quantity",c.getDouble(3)); put("price",c.getDouble(4)); put("total",c.getDouble(5)) }) }
        val payments = JSONArray()
        // Every local payment is reported with payment_status SUCCESS; the method appears under
        // payment_method and payment_mode.
        db.rawQuery("SELECT id,payment_method,amount FROM sale_payments WHERE sale_id=?", arrayOf(invoiceId)).use { c -> while (c.moveToNext()) payments.put(JSONObject().apply { put("id",c.getString(0)); put("payment_method",c.getString(1)); put("payment_mode",c.getString(1)); put("amount",c.getDouble(2)); put("payment_status","SUCCESS") }) }
        return sale.apply { put("items", items); put("payments", payments) }.toString()
    }

    /**
     * Throws IllegalStateException SALE_NOT_FOUND when the sale is missing or deleted.
     */
    fun getSaleOutstanding(invoiceId: String): Double {
        val db = readableDatabase
        val total = db.rawQuery("SELECT total_amount FROM sales WHERE id=? AND is_deleted=0", arrayOf(invoiceId)).use { c -> if (!c.moveToFirst()) error("SALE_NOT_FOUND:$invoiceId"); c.getDouble(0) }
        val paid = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM sale_payments WHERE sale_id=?", arrayOf(invoiceId)).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
        // Overpayment shows as 0: total 500 with payments of 650 gives 0, not -150.
        return maxOf(0.0, total - paid)
    }

    /**
     * Writes server customers with REPLACE, so an existing row's balance, limits and notes are
     * overwritten, revision_version is reset to 1 and is_deleted to 0.
     */
    fun importCustomersSnapshot(arr: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until arr.length()) {
                val customer = arr.optJSONObject(i) ?: continue
                val id = customer.optString("id")
                if (id.isBlank()) continue
                val cv = ContentValues()
                cv.put("id", id)
                // Each field prefers one key and falls back to the other naming, then to a
                // default.
                cv.put("full_name", customer.optString("full_name", customer.optString("name", "Unknown")))
                cv.put("phone_number", customer.optString("phone_number", customer.optString("phone_no", "")))
                cv.put("address", customer.optString("address", ""))
                cv.put("total_due_amount", customer.optDouble("total_due_amount", customer.optDouble("total_unpaid", 0.0)))
                cv.put("credit_score", customer.optInt("credit_score", customer.optInt("trust_score", 100)))
                cv.put("local_credit_limit", customer.optDouble("local_credit_limit", customer.optDouble("credit_limit", 0.0)))
                cv.put("local_notes", customer.optString("local_notes", ""))
                // is_blocked_locally takes precedence over is_blocked.
                cv.put("is_blocked", customer.optInt("is_blocked_locally", customer.optInt("is_blocked", 0)))
                cv.put("last_transaction_date", customer.optString("last_transaction_date", customer.optString("last_txn_date", "")))
                cv.put("oldest_pending_date", customer.optString("oldest_pending_date", ""))
                cv.put("transactional_updates_enabled", if (customer.optBoolean("transactional_updates_enabled", false)) 1 else 0)
                // A customer without created_at gets the import time.
                cv.put("created_at", customer.optString("created_at", utcIsoNow()))
                cv.put("revision_version", 1)
                cv.put("is_deleted", 0)
                db.insertWithOnConflict("udhar_customers", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * REPLACE rewrites the whole row, so session_id and deleted_at of an existing local expense
     * become NULL.
     */
    fun importExpensesSnapshot(arr: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until arr.length()) {
                val expense = arr.optJSONObject(i) ?: continue
                // Uses client_entity_id when present and non-blank, so a server copy of a locally
                // created expense overwrites the local row rather than adding another.
                val id = expense.optString("client_entity_id").ifBlank { expense.optString("id") }
                if (id.isBlank()) continue
                val cv = ContentValues()
                cv.put("id", id)
                cv.put("date", expense.optString("expense_date", expense.optString("date", "")))
                cv.put("category", expense.optString("category", "Other"))
                cv.put("amount", expense.optDouble("amount", 0.0))
                cv.put("description", expense.optString("description", ""))
                // Imported rows are marked SYNCED and live.
                cv.put("sync_status", "SYNCED")
                cv.put("is_deleted", 0)
                db.insertWithOnConflict("expenses", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Imports server sales without touching items or payments, and skips any sale that this device
     * recorded itself.
     */
    fun importInvoicesSnapshot(invoices: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (index in 0 until invoices.length()) {
                val invoice = invoices.optJSONObject(index) ?: continue
                // optString's fallback applies only when "id" is absent, not when it is an empty
                // string.
                val id = invoice.optString("id", invoice.optString("invoice_id"))
                if (id.isBlank()) continue
                // A local SALE_CREATED outbox row means the sale came from this device, so the
                // local row is left as it is.
                val hasCanonicalMutation =
                    db.rawQuery(
                        "SELECT 1 FROM sale_outbox " +
                            "WHERE operation_id='SALE_CREATED:' || ? LIMIT 1",
                        arrayOf(id),
                    ).use { it.moveToFirst() }
                if (hasCanonicalMutation) continue
                val values = ContentValues().apply {
                    put("id", id)
                    put("bill_no", invoice.optString("bill_no", invoice.optString("receipt_number", "")))
                    // NULL, missing and blank customer ids are all stored as NULL.
                    put("customer_id", invoice.nullableJsonString("customer_id"))
                    put("customer_name", invoice.optString("customer_name", "Walk-in"))
                    put("total_amount", invoice.optDouble("total_amount", 0.0))
                    put("discount", invoice.optDouble("discount", invoice.optDouble("discount_amount", 0.0)))
                    put("tax", invoice.optDouble("tax", 0.0))
                    put("payment_status", invoice.optString("payment_status", "PAID"))
                    put("created_at", invoice.optString("created_at", utcIsoNow()))
                    // On the update path these values also overwrite a local CANCELLED state and
                    // deleted flag.
                    put("sync_status", "SYNCED"); put("lifecycle_status", "ACTIVE"); put("is_deleted", 0)
                }
                // A -1 from the ignore insert is read as "row exists", and the update then
                // rewrites the listed columns in place, keeping the rowid and any column not in
                // values, such as session_id.
                if (db.insertWithOnConflict("sales", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                    db.update("sales", values, "id=?", arrayOf(id))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Reads eight columns in the positional order the Product constructor takes them, with NULL
     * text columns turned into empty strings.
     */
    fun cachedProducts(): List<Product> = readableDatabase.rawQuery(
        "SELECT id,name,sku,price,stock,image,is_trending,category FROM cached_products ORDER BY name", null
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(Product(cursor.getString(0), cursor.getString(1), cursor.getString(2) ?: "", cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5) ?: "", cursor.getInt(6) == 1, cursor.getString(7) ?: "")) }
    }

    /**
     * Stores JSON text under a key with the current time, replacing any earlier value for that
     * key.
     */
    fun putCache(key: String, json: String) {
        writableDatabase.insertWithOnConflict("cache_store", null, ContentValues().apply {
            put("cache_key", key); put("data", json); put("cached_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A missing key gives (null, 0); callers can compare the time to decide whether the entry is
     * fresh.
     */
    fun getCache(key: String): Pair<String?, Long> {
        return readableDatabase.rawQuery("SELECT data, cached_at FROM cache_store WHERE cache_key = ?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) Pair(c.getString(0), c.getLong(1)) else Pair(null, 0L)
        }
    }

    /**
     * Removing an absent key is a no-op.
     */
    fun clearCache(key: String) { writableDatabase.delete("cache_store", "cache_key=?", arrayOf(key)) }

    /**
     * Returns a stable per-sale invoice number, allocating the next number of the store-and-device
     * counter the first time a sale asks.
     */
    fun getOrAllocateInvoiceNumber(saleId: String, storeCodeRaw: String, deviceCodeRaw: String): String {
        val db = writableDatabase
        // Upper-cases, strips everything outside A-Z and 0-9 and keeps 12 characters: "ab-12 x"
        // becomes "AB12X"; an input with nothing left becomes "STORE".
        val storeCode = storeCodeRaw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "").take(12).ifBlank { "STORE" }
        // Same cleaning with an 8-character cap; empty results become "DEVICE".
        val deviceCode = deviceCodeRaw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "").take(8).ifBlank { "DEVICE" }
        db.beginTransaction()
        try {
            val existing = db.rawQuery("SELECT invoice_number FROM invoice_identities WHERE sale_id = ?", arrayOf(saleId)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
            // A second call for the same sale returns the stored number; marking success here lets
            // endTransaction commit even though nothing was written.
            if (existing != null) {
                db.setTransactionSuccessful()
                return existing
            }
            // The scope joins both codes, so each store and device pair counts independently.
            val scope = "$storeCode:$deviceCode"
            // An unknown scope starts at 1.
            val nextValue = db.rawQuery("SELECT next_value FROM device_sequences WHERE scope = ?", arrayOf(scope)).use { c ->
                if (c.moveToFirst()) c.getLong(0) else 1L
            }
            // A second query tells a missing scope apart from one whose counter happens to equal
            // 1, choosing between update and insert.
            val hasSequence = db.rawQuery("SELECT 1 FROM device_sequences WHERE scope = ?", arrayOf(scope)).use { it.moveToFirst() }
            if (hasSequence) {
                val updated = db.update(
                    "device_sequences",
                    ContentValues().apply { put("next_value", nextValue + 1) },
                    "scope = ?",
                    arrayOf(scope),
                )
                // Any row count other than 1 aborts, and the finally block rolls the transaction
                // back.
                check(updated == 1) { "INVOICE_SEQUENCE_UPDATE_FAILED:$scope" }
            } else {
                db.insertOrThrow("device_sequences", null, ContentValues().apply {
                    put("scope", scope)
                    put("next_value", nextValue + 1)
                })
            }
            // Pads to six digits: store "AB12X", device "POS1" and value 42 give
            // "AB12X-POS1-000042"; values over 999999 simply print more digits.
            val number = String.format(Locale.US, "%s-%s-%06d", storeCode, deviceCode, nextValue)
            // The counter change and this row commit together; a clash on the unique
            // invoice_number throws and rolls back the counter too.
            db.insertOrThrow("invoice_identities", null, ContentValues().apply { put("sale_id", saleId); put("invoice_number", number); put("created_at", System.currentTimeMillis()) })
            db.setTransactionSuccessful()
            return number
        } finally {
            db.endTransaction()
        }
    }

    // Mirrors JavaScript JSON.stringify output, with object keys sorted lexicographically by UTF-16 code unit.
    internal fun canonicalStringify(value: Any?): String = when (value) {
        // The canonical text is what payloadHash digests, so identical data must give identical
        // bytes whatever the key order; both Kotlin null and JSONObject.NULL print as null.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sortedWith { a, b -> a.compareTo(b) }
            .joinToString(prefix = "{", postfix = "}", separator = ",") {
                "${jsJsonQuote(it)}:${canonicalStringify(value.opt(it))}"
            }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") {
            // Arrays keep their element order; each element goes through the same rules
            // recursively.
            canonicalStringify(value.opt(it))
        }
        is String -> jsJsonQuote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> canonicalNumberString(value)
        else -> jsJsonQuote(value.toString())
    }

    // Shortest decimal that round-trips to the same double, plain or exponent form like JavaScript numbers.
    private fun canonicalNumberString(number: Number): String {
        // Integers pass through the same path: the Int 5 becomes 5.0 and prints as "5".
        val double = number.toDouble()
        // NaN and infinities print as null, as JSON.stringify does.
        if (!double.isFinite()) return "null"
        // Both 0.0 and -0.0 compare equal to 0.0 and print "0".
        if (double == 0.0) return "0"
        // BigDecimal(double) holds the exact binary value, such as 0.1000000000000000055511… for
        // 0.1.
        val raw = BigDecimal(double)
        // Tries 1 to 17 significant digits and keeps the first that converts back to the same
        // double; 17 digits always suffice, so first() finds one. For 0.1, one digit already
        // round-trips.
        val shortest = (1..17).asSequence().map { precision ->
            raw.round(MathContext(precision, RoundingMode.HALF_EVEN))
        }.first { it.toDouble() == double }.stripTrailingZeros()
        val magnitude = shortest.abs()
        // Plain notation between 1e-6 and 1e21, matching JavaScript: 100.0, rounded to 1E+2,
        // prints as "100".
        if (magnitude >= BigDecimal("0.000001") && magnitude < BigDecimal("1e21")) {
            return shortest.toPlainString()
        }
        // Outside that range BigDecimal's exponent form is used with a lower-case e, so 1.5E-7
        // prints as "1.5e-7" and 1E+21 as "1e+21".
        return shortest.toString().replace('E', 'e')
    }

    private fun jsJsonQuote(value: String): String {
        val builder = StringBuilder(value.length + 2)
        builder.append('"')
        var index = 0
        while (index < value.length) {
            when (val char = value[index]) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\b' -> builder.append("\\b")
                '\u000c' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> when {
                    char.code < 0x20 -> builder.append(String.format(Locale.US, "\\u%04x", char.code))
                    // A valid surrogate pair is copied as is; lone surrogates are escaped.
                    char.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate() -> {
                        builder.append(char).append(value[index + 1])
                        index++
                    }
                    char.isHighSurrogate() || char.isLowSurrogate() ->
                        builder.append(String.format(Locale.US, "\\u%04x", char.code))
                    else -> builder.append(char)
                }
            }
            // The surrogate-pair branch increments index once more itself, so the pair's two
            // halves are consumed together.
            index++
        }
        builder.append('"')
        return builder.toString()
    }

    /**
     * Hex-encoded SHA-256 of the canonical UTF-8 text, 64 lower-case characters; reordering keys
     * does not change it, but changing any value or number form does.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun payloadHash(payload: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(canonicalStringify(payload).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Gives the private wrapper its own JVM name so it does not clash with the extension function
     * of the same name.
     */
    @JvmName("nullableJsonStringOf")
    private fun nullableJsonString(json: JSONObject, key: String): String? = json.nullableJsonString(key)

    /**
     * Returns null for a missing key, a JSON null or a blank string; otherwise the string value.
     */
    private fun JSONObject.nullableJsonString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

    /**
     * Validates inputPayload, computes its payload hash, and executes all writes in a single transaction.
     *
     * @return CreateSaleResult indicating local commit success or duplicate replay or failure.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun createSaleAtomically(
        inputPayload: JSONObject
    ): CreateSaleResult {
        // Validation below happens before the transaction and returns Error without touching the
        // database.
        val db = writableDatabase

        // ── Early validation (cheap checks done before acquiring the transaction) ──

        val saleId = inputPayload.optString("id").takeIf { it.isNotBlank() }
            ?: return CreateSaleResult.Error("sale id is required")

        // A missing total reads as -1.0 and is rejected; 0 is accepted.
        val totalAmount = inputPayload.optDouble("total_amount", -1.0)
        if (totalAmount < 0.0) {
            return CreateSaleResult.Error("total_amount is required and must be >= 0")
        }

        // The operation id doubles as the idempotency key; resending the same sale id finds the
        // earlier outbox row.
        val operationId = "SALE_CREATED:$saleId"
        // "SALE_CREATED:" is 13 characters, so sale ids longer than 51 characters are refused.
        if (operationId.length > 64) {
            return CreateSaleResult.Error("sale id is too long for sync operation identity")
        }
        // A deep copy through toString, so removing keys does not change the caller's object.
        val canonicalPayload = JSONObject(inputPayload.toString())
        // Removing both sync keys means the same sale sent with or without them hashes the same,
        // so a retry that adds them is still recognised as a duplicate.
        canonicalPayload.remove("operation_id")
        canonicalPayload.remove("idempotency_key")
        // Hashes the sale exactly as it will be stored in the outbox payload.
        val payloadHash = payloadHash(canonicalPayload)

        // No udhar amount means 0, which skips the credit step.
        val udharAmount = canonicalPayload.optDouble("udhar_amount", 0.0)
        val customerId = nullableJsonString(canonicalPayload, "customer_id")

        if (udharAmount < 0.0) {
            return CreateSaleResult.Error("udhar_amount must be >= 0")
        }
        // Credit needs a customer: udhar_amount 150 without customer_id is refused before the
        // transaction.
        if (udharAmount > 0.0 && customerId == null) {
            return CreateSaleResult.Error("customer_id is required when udhar_amount > 0")
        }

        // ── Main transaction ─────────────────────────────────────────────────────────

        db.beginTransaction()
        // Every write from here on rolls back unless setTransactionSuccessful runs.
        try {
            // 1. Idempotency check — single query, fail-fast before any write
            val existing = db.rawQuery(
                "SELECT id, payload_hash, COALESCE(operation_id, '') FROM sale_outbox " +
                    "WHERE idempotency_key = ? LIMIT 1",
                arrayOf(operationId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // The stored row id, its payload hash and its operation id ('' when NULL).
                    Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2))
                } else null
            }
            if (existing != null) {
                // Same sale id with different content: returning here without marking success ends
                // the transaction with nothing written.
                if (existing.second != payloadHash) {
                    return CreateSaleResult.Error("HASH_MISMATCH")
                }
                // An exact replay commits nothing new and reports the earlier outbox row, falling
                // back to the computed operation id when the stored one was blank.
                db.setTransactionSuccessful()
                return CreateSaleResult.DuplicateKey(
                    existing.first,
                    existing.third.ifBlank { operationId }
                )
            }

            // One timestamp is used for the audit row and the outbox created_at.
            val ts = System.currentTimeMillis()
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // The sale keeps its own created_at when the payload gives one; otherwise the current
            // UTC time in ISO form.
            val isoDate = canonicalPayload.optString("created_at").ifBlank { isoFormat.format(Date(ts)) }

            // 2. Insert sale row
            db.insertOrThrow("sales", null, ContentValues().apply {
                // insertOrThrow makes an existing sale id (for example one imported from the
                // server) throw, which the catch turns into an Error with everything rolled back.
                put("id", saleId)
                put("bill_no", canonicalPayload.optString("bill_no").ifBlank { null })
                put("customer_id", customerId)
                put("customer_name", nullableJsonString(canonicalPayload, "customer_name"))
                put("total_amount", totalAmount)
                put("discount", canonicalPayload.optDouble("discount", 0.0))
                put("tax", canonicalPayload.optDouble("tax", 0.0))
                put("payment_status", canonicalPayload.optString("payment_status", "PAID"))
                put("sync_status", "PENDING")
                put("created_at", isoDate)
                put("session_id", nullableJsonString(canonicalPayload, "session_id"))
            })
            // A no-op unless a subclass overrides it; an override that throws here exercises the
            // rollback of the sale row.
            atomicSaleCheckpoint("AFTER_SALE")

            // A local pair of product id and sold quantity, collected so stock is changed only
            // after every item has been validated and inserted.
            data class StockMutation(
                val productId: String,
                val quantity: Double
            )

            // 3. Insert items + collect stock mutations
            val stockMutations = mutableListOf<StockMutation>()
            val itemsArr = canonicalPayload.optJSONArray("items")
            if (itemsArr != null) {
                for (i in 0 until itemsArr.length()) {
                    // getJSONObject throws for an entry that is not an object, which fails the
                    // whole sale.
                    val item = itemsArr.getJSONObject(i)
                    // Items without an id get a random UUID.
                    val itemId = item.optString("id").ifBlank { UUID.randomUUID().toString() }
                    // Every line must name a product; lines without one end the sale with
                    // MISC_ITEM_UNSUPPORTED.
                    val pId = nullableJsonString(item, "product_id")
                        ?: throw IllegalArgumentException("MISC_ITEM_UNSUPPORTED: item[$i] has no product_id")
                    val pName = item.optString("product_name").ifBlank {
                        throw IllegalArgumentException("product_name is required for item[$i]")
                    }
                    // Missing quantity or price read as -1.0, so both fail the checks below; a
                    // price of 0 is allowed, a quantity of 0 is not.
                    val qty = item.optDouble("quantity", -1.0)
                    val price = item.optDouble("price", -1.0)
                    if (qty <= 0.0) throw IllegalArgumentException("quantity must be > 0 for item[$i]")
                    if (price < 0.0) throw IllegalArgumentException("price must be >= 0 for item[$i]")
                    // A missing line total defaults to price × quantity: 40 × 2.5 = 100.
                    val total = item.optDouble("total", price * qty)

                    // Verify product exists in cache before inserting item
                    val productExists = db.rawQuery(
                        "SELECT 1 FROM cached_products WHERE id = ? LIMIT 1", arrayOf(pId)
                    ).use { it.moveToFirst() }
                    if (!productExists) throw IllegalStateException("PRODUCT_NOT_FOUND:$pId")

                    db.insertOrThrow("sale_items", null, ContentValues().apply {
                        put("id", itemId); put("sale_id", saleId); put("product_id", pId)
                        put("product_name", pName); put("quantity", qty); put("price", price)
                        put("total", total)
                    })
                    // Repeated lines for one product produce separate mutations that are applied
                    // one after another.
                    stockMutations.add(StockMutation(pId, qty))
                }
            }
            atomicSaleCheckpoint("AFTER_ITEMS")

            // 4. Apply stock mutations — exact affected row check
            for (mut in stockMutations) {
                // The movement row records the sale as a negative quantity tied to this operation.
                db.insertOrThrow("stock_movements", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("product_id", mut.productId)
                    put("quantity", -mut.quantity); put("type", "SALE");
                    put("reference_type", "SALE"); put("reference_id", saleId)
                    put("operation_id", operationId)
                    put("created_at", isoDate)
                })
                // Read stock, compute new value, update — fail-fast on missing product
                val stock = db.rawQuery(
                    "SELECT stock FROM cached_products WHERE id = ? LIMIT 1", arrayOf(mut.productId)
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getDouble(0)
                    else throw IllegalStateException("PRODUCT_NOT_FOUND:${mut.productId}")
                }
                // No lower bound is applied: stock 1 with a sale of 3 is stored as -2.
                val updated = db.update("cached_products",
                    ContentValues().apply { put("stock", stock - mut.quantity) },
                    "id = ?", arrayOf(mut.productId))
                // Exactly one product row must change.
                if (updated != 1) {
                    throw IllegalStateException("STOCK_UPDATE_FAILED:${mut.productId}:affected=$updated")
                }
            }
            atomicSaleCheckpoint("AFTER_STOCK")

            // 5. Insert payments
            val paymentsArr = canonicalPayload.optJSONArray("payments")
            if (paymentsArr != null) {
                for (i in 0 until paymentsArr.length()) {
                    val payment = paymentsArr.getJSONObject(i)
                    // A missing amount reads as -1.0 and is refused; zero-amount payments are
                    // accepted.
                    val amt = payment.optDouble("amount", -1.0)
                    if (amt < 0.0) throw IllegalArgumentException("payment amount must be >= 0 for payment[$i]")
                    db.insertOrThrow("sale_payments", null, ContentValues().apply {
                        // Payment ids default to random UUIDs; a supplied id that already exists
                        // throws.
                        put("id", payment.optString("id").ifBlank { UUID.randomUUID().toString() })
                        put("sale_id", saleId)
                        // Missing method defaults to CASH.
                        put("payment_method", payment.optString("payment_method", "CASH"))
                        put("amount", amt)
                    })
                }
            }
            atomicSaleCheckpoint("AFTER_PAYMENTS")

            // 6. UDHAR mutations + ledger entry (optional)
            if (udharAmount > 0.0) {
                // Safe to assert: the early check already refused a positive udhar amount without
                // a customer.
                val safeCustId = customerId!!

                // Read current due with fail-fast
                val currentDue = db.rawQuery(
                    "SELECT total_due_amount FROM udhar_customers WHERE id = ? AND is_deleted = 0 LIMIT 1",
                    arrayOf(safeCustId)
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getDouble(0)
                    else throw IllegalStateException("CUSTOMER_NOT_FOUND:$customerId")
                }
                // Credit raises the balance: 200 due plus a 150 udhar sale gives 350.
                val newDue = currentDue + udharAmount

                // The credit row reuses the sale id, which the settlement report relies on to pair
                // a sale with its credit.
                db.insertOrThrow("udhar_transactions", null, ContentValues().apply {
                    put("id", saleId); put("customer_id", safeCustId); put("type", "CREDIT_GIVEN")
                    put("amount", udharAmount); put("description", "POS Udhar sale"); put("date", isoDate)
                    put("is_settled", 0); put("revision_version", 1)
                    put("session_id", nullableJsonString(canonicalPayload, "session_id"))
                })

                // Exact affected row check
                val custUpdated = db.update("udhar_customers",
                    ContentValues().apply { put("total_due_amount", newDue); put("last_transaction_date", isoDate) },
                    "id = ?", arrayOf(safeCustId))
                // The customer row must be updated exactly once.
                if (custUpdated != 1) {
                    throw IllegalStateException("CUSTOMER_BALANCE_UPDATE_FAILED:$customerId")
                }

                // A ledger entry mirrors the credit, referencing the sale and the operation.
                db.insertOrThrow("ledger_entries", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER"); put("account_id", safeCustId)
                    put("amount", udharAmount); put("entry_type", "CREDIT_GIVEN"); put("reference_id", saleId)
                    put("operation_id", operationId); put("created_at", isoDate)
                })
            }

            // Runs whether or not the udhar step ran.
            atomicSaleCheckpoint("AFTER_LEDGER")

            // 7. Audit log
            db.insertOrThrow("sync_audit_log", null, ContentValues().apply {
                // The audit row records the local commit with the sale id and hash in details.
                put("operation_id", operationId); put("operation_type", "SALE_CREATED")
                put("event_type", "LOCAL_COMMITTED"); put("timestamp", ts)
                put("details", JSONObject().apply {
                    put("sale_id", saleId); put("payload_hash", payloadHash)
                }.toString())
                putNull("server_response"); put("status", "LOCAL_COMMITTED")
            })
            atomicSaleCheckpoint("AFTER_AUDIT")

            // 8. Outbox entry
            val outboxPayload = JSONObject().apply {
                // The stored payload is an envelope around the canonical sale, carrying the sync
                // keys and hash beside it.
                put("sync_protocol_version", "v1")
                put("operation_id", operationId)
                put("idempotency_key", operationId)
                put("operation_type", "SALE_CREATED")
                put("entity_type", "SALE")
                put("entity_id", saleId)
                put("payload_hash", payloadHash)
                put("payload", canonicalPayload)
            }
            // When the customer's own creation is still unacknowledged, the sale is made to wait
            // for it during leasing.
            val dependsOnOperationId = customerId?.let {
                pendingDependencyForEntity(db, "CUSTOMER_CREATED", it)
            }
            // The outbox row is written last, so it exists only if every earlier write succeeded.
            val outboxId = db.insertOrThrow("sale_outbox", null, ContentValues().apply {
                put("invoice_uuid", saleId)
                put("operation_type", "SALE_CREATED"); put("operation_id", operationId)
                put("payload", outboxPayload.toString())
                put("payload_hash", payloadHash)
                put("sync_status", "LOCAL_PENDING"); put("idempotency_key", operationId)
                // sequence_no is computed in this transaction, giving the next number after the
                // current maximum.
                put("is_tombstone", 0); put("sequence_no", nextOutboxSequence(db))
                dependsOnOperationId?.let { put("depends_on_operation_id", it) }
                put("server_entity_id", saleId); put("entity_type", "SALE"); put("entity_id", saleId)
                put("sync_protocol_version", "v1"); put("created_at", ts)
            })
            atomicSaleCheckpoint("AFTER_OUTBOX")

            // Committing here makes the sale, stock, credit, audit and outbox rows visible
            // together.
            db.setTransactionSuccessful()
            return CreateSaleResult.Success(outboxId, operationId)

        } catch (e: Exception) {
            // Any exception, including the IllegalArgumentException and IllegalStateException
            // thrown above, is logged and turned into an Error carrying its message, and nothing
            // is committed.
            Log.e(TAG, "createSaleAtomically FAILED — full rollback", e)
            return CreateSaleResult.Error(e.message ?: "Unknown error during atomic sale creation")
        } finally {
            // Commits if marked successful, otherwise rolls back; runs on every return path inside
            // the try.
            db.endTransaction()
        }
    }

    /**
     * UTC ISO timestamp with milliseconds and a literal Z, for the given epoch time or now.
     */
    private fun utcIsoNow(epochMs: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(epochMs))

    /**
     * The maximum sequence_no plus one, or 1 for an empty outbox: with a highest value of 41 the
     * next row gets 42.
     */
    private fun nextOutboxSequence(db: SQLiteDatabase): Long =
        db.rawQuery("SELECT COALESCE(MAX(sequence_no), 0) + 1 FROM sale_outbox", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 1L
        }

    /**
     * Finds the newest outbox row for the given operation type and entity that is not
     * ACKNOWLEDGED; any other status, terminal ones included, counts as still pending.
     */
    private fun pendingDependencyForEntity(
        db: SQLiteDatabase,
        operationType: String,
        entityId: String
    ): String? = db.rawQuery(
        "SELECT operation_id FROM sale_outbox WHERE operation_type = ? AND entity_id = ? AND sync_status != 'ACKNOWLEDGED' ORDER BY id DESC LIMIT 1",
        arrayOf(operationType, entityId)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Shared duplicate check for the atomic commands: null when the key is new, a DuplicateKey for
     * an identical replay.
     */
    private fun findExistingOperation(
        db: SQLiteDatabase,
        key: String,
        expectedHash: String,
        operationId: String,
        entityId: String
    ): AtomicCommandResult.DuplicateKey? = db.rawQuery(
        "SELECT id,payload_hash,COALESCE(operation_id,'') FROM sale_outbox WHERE idempotency_key = ? LIMIT 1",
        arrayOf(key)
    ).use { cursor ->
        if (!cursor.moveToFirst()) {
            null
        } else {
            val hash = cursor.getString(1)
            // A different hash for the same key throws HASH_MISMATCH, which the calling command's
            // catch returns as an Error.
            check(hash == expectedHash) { "HASH_MISMATCH" }
            AtomicCommandResult.DuplicateKey(
                existingRowId = cursor.getLong(0),
                operationId = cursor.getString(2).ifBlank { operationId },
                entityId = entityId
            )
        }
    }

    /**
     * Writes the LOCAL_COMMITTED audit row for a command, with entity id and hash in details.
     */
    private fun insertAtomicAudit(
        db: SQLiteDatabase,
        operationId: String,
        operationType: String,
        entityId: String,
        hash: String,
        now: Long
    ) {
        db.insertOrThrow(
            "sync_audit_log",
            null,
            ContentValues().apply {
                put("operation_id", operationId)
                put("operation_type", operationType)
                put("event_type", "LOCAL_COMMITTED")
                put("timestamp", now)
                put(
                    "details",
                    JSONObject().put("entity_id", entityId).put("payload_hash", hash).toString()
                )
                putNull("server_response")
                put("status", "LOCAL_COMMITTED")
            }
        )
    }

    /**
     * Wraps a command payload in the same envelope createSaleAtomically builds and inserts it as a
     * LOCAL_PENDING outbox row keyed by the operation id.
     */
    private fun insertAtomicOutbox(
        db: SQLiteDatabase,
        operationType: String,
        operationId: String,
        entityType: String,
        entityId: String,
        payload: JSONObject,
        hash: String,
        now: Long,
        dependsOn: String? = null,
        tombstone: Boolean = false,
        invoiceUuid: String? = null
    ): Long {
        val syncPayload = JSONObject()
            .put("sync_protocol_version", "v1")
            .put("operation_id", operationId)
            .put("idempotency_key", operationId)
            .put("operation_type", operationType)
            .put("entity_type", entityType)
            .put("entity_id", entityId)
            .put("payload_hash", hash)
            .put("payload", payload)
        return db.insertOrThrow(
            "sale_outbox",
            null,
            ContentValues().apply {
                // invoice_uuid is set only for operations tied to a sale (payments, cancels,
                // returns).
                if (invoiceUuid != null) put("invoice_uuid", invoiceUuid)
                put("operation_type", operationType)
                put("operation_id", operationId)
                put("payload", syncPayload.toString())
                put("payload_hash", hash)
                put("sync_status", "LOCAL_PENDING")
                put("idempotency_key", operationId)
                put("is_tombstone", if (tombstone) 1 else 0)
                // Computed inside the caller's transaction, so rows from the same transaction get
                // increasing numbers.
                put("sequence_no", nextOutboxSequence(db))
                // The dependency is stored only when there is an unacknowledged parent operation.
                if (dependsOn != null) put("depends_on_operation_id", dependsOn)
                put("server_entity_id", entityId)
                put("entity_type", entityType)
                put("entity_id", entityId)
                put("sync_protocol_version", "v1")
                put("created_at", now)
            }
        )
    }

    /**
     * Records a later payment against an existing sale, then recomputes that sale's payment
     * status.
     */
    fun createPaymentAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        // Without an id a fresh UUID is used, which also makes a fresh operation id, so a retried
        // call without an id is not recognised as a duplicate.
        val entityId = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        val saleId = input.optString("sale_id").ifBlank {
            return AtomicCommandResult.Error("sale_id is required")
        }
        val amount = input.optDouble("amount", -1.0)
        // Zero and negative amounts, and a missing amount (read as -1.0), are refused.
        if (amount <= 0.0) return AtomicCommandResult.Error("amount must be > 0")
        val method = input.optString("payment_method", "CASH").ifBlank { "CASH" }
        val operationId = "PAYMENT_CREATED:$entityId"
        // "PAYMENT_CREATED:" is 16 characters, leaving 48 for the payment id.
        if (operationId.length > 64) return AtomicCommandResult.Error("payment id is too long")
        // The normalized fields are written into the payload so the hash covers the defaults
        // actually applied, such as CASH.
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", entityId); put("sale_id", saleId); put("payment_method", method); put("amount", amount)
        }
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        db.beginTransaction()
        return try {
            // An identical replay returns the earlier result after marking the empty transaction
            // successful.
            findExistingOperation(db, operationId, hash, operationId, entityId)?.let {
                db.setTransactionSuccessful(); return it
            }
            // The sale must exist and not be deleted; error throws IllegalStateException with
            // SALE_NOT_FOUND.
            val total = db.rawQuery(
                "SELECT total_amount FROM sales WHERE id = ? AND is_deleted = 0 LIMIT 1",
                arrayOf(saleId)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getDouble(0) else error("SALE_NOT_FOUND:$saleId")
            }
            // insertOrThrow makes a reused payment id fail the whole command.
            db.insertOrThrow(
                "sale_payments",
                null,
                ContentValues().apply {
                    put("id", entityId); put("sale_id", saleId)
                    put("payment_method", method); put("amount", amount)
                }
            )
            // Test hook between the payment insert and the status update.
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_PAYMENT")
            // Sums every payment of the sale, including the one just inserted.
            val paid = db.rawQuery(
                "SELECT COALESCE(SUM(amount),0) FROM sale_payments WHERE sale_id = ?",
                arrayOf(saleId)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
            // The sale's status follows the new sum.
            val updated = db.update(
                "sales",
                ContentValues().apply {
                    // Small tolerance absorbs floating-point rounding in the summed amounts
                    put("payment_status", if (paid + 0.000001 >= total) "PAID" else "PARTIAL")
                },
                "id = ?",
                arrayOf(saleId)
            )
            // The sale row must be updated exactly once.
            check(updated == 1) { "SALE_STATUS_UPDATE_FAILED" }
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_SALE_STATUS")
            insertAtomicAudit(db, operationId, "PAYMENT_CREATED", entityId, hash, now)
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_AUDIT")
            // Waits on the sale's own SALE_CREATED operation if it has not been acknowledged yet.
            val dependency = pendingDependencyForEntity(db, "SALE_CREATED", saleId)
            val outboxId = insertAtomicOutbox(
                db, "PAYMENT_CREATED", operationId, "PAYMENT", entityId, payload,
                hash, now, dependency, invoiceUuid = saleId
            )
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_OUTBOX")
            db.setTransactionSuccessful()
            // The Success carries the outbox row id, operation id and payment id.
            AtomicCommandResult.Success(outboxId, operationId, entityId)
        } catch (e: Exception) {
            AtomicCommandResult.Error(e.message ?: "Payment transaction failed")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Creates a local customer with zero balance, refusing a phone number already used by another
     * live customer.
     */
    fun createCustomerAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        val entityId = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        // "name" wins; full_name is read only when "name" is absent.
        val fullName = input.optString("name", input.optString("full_name")).trim()
        val phone = input.optString("phone_no", input.optString("phone_number")).trim()
        if (fullName.isBlank()) return AtomicCommandResult.Error("customer name is required")
        if (phone.isBlank()) return AtomicCommandResult.Error("customer phone is required")
        // No length limit is applied to this operation id, unlike the sale and payment commands.
        val operationId = "CUSTOMER_CREATED:$entityId"
        // Trimmed name and phone are written back so the hash covers them.
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", entityId); put("name", fullName); put("phone_no", phone)
        }
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        db.beginTransaction()
        return try {
            // A replay with the same content returns the earlier result.
            findExistingOperation(db, operationId, hash, operationId, entityId)?.let {
                db.setTransactionSuccessful(); return it
            }
            // Phone numbers are compared exactly after trimming, among non-deleted customers only.
            val conflictingId = db.rawQuery(
                "SELECT id FROM udhar_customers WHERE phone_number = ? AND is_deleted = 0 LIMIT 1",
                arrayOf(phone)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            // Fails with CUSTOMER_PHONE_EXISTS and the other customer's id, unless that id is this
            // one.
            check(conflictingId == null || conflictingId == entityId) { "CUSTOMER_PHONE_EXISTS:$conflictingId" }
            // A new customer starts with due 0 and credit score 100.
            db.insertOrThrow(
                "udhar_customers",
                null,
                ContentValues().apply {
                    put("id", entityId); put("full_name", fullName); put("phone_number", phone)
                    put("address", input.optString("address", ""))
                    put("total_due_amount", 0.0); put("credit_score", 100)
                    put("is_blocked", 0); put("created_at", utcIsoNow(now))
                    put("revision_version", 1); put("is_deleted", 0)
                }
            )
            atomicCommandCheckpoint(command = "CUSTOMER_CREATED", step = "AFTER_CUSTOMER")
            insertAtomicAudit(db, operationId, "CUSTOMER_CREATED", entityId, hash, now)
            // Customer creation depends on nothing, so no dependency is passed.
            val outboxId = insertAtomicOutbox(
                db, "CUSTOMER_CREATED", operationId, "CUSTOMER", entityId, payload,
                hash, now
            )
            atomicCommandCheckpoint(command = "CUSTOMER_CREATED", step = "AFTER_OUTBOX")
            db.setTransactionSuccessful()
            AtomicCommandResult.Success(outboxId, operationId, entityId)
        } catch (e: Exception) {
            AtomicCommandResult.Error(e.message ?: "Customer transaction failed")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Turns a return's financial_action into a list of REFUND and UDHAR_REVERSAL allocations and
     * checks their sum against the return value.
     */
    private fun normalizeReturnFinancialAction(action: JSONObject?, approvedReturnAmount: Double): ReturnFinancialPlan {
        // A return without financial_action fails with FINANCIAL_ACTION_REQUIRED.
        action ?: throw IllegalArgumentException("FINANCIAL_ACTION_REQUIRED")
        // Matching is case-insensitive: "refund" becomes "REFUND".
        val type = action.optString("type").uppercase(Locale.ROOT)
        val allocations = JSONArray()
        fun add(entryType: String, amount: Double, method: String?) {
            allocations.put(
                JSONObject()
                    .put("type", entryType)
                    .put("amount", amount)
                    .apply { if (method != null) put("method", method) }
            )
        }
        // Single actions add one allocation, NO_REFUND adds none and SPLIT copies each listed
        // allocation; any other type throws.
        when (type) {
            "REFUND" -> add("REFUND", action.optDouble("amount", -1.0), action.optString("method"))
            "UDHAR_REVERSAL" -> add("UDHAR_REVERSAL", action.optDouble("amount", -1.0), null)
            "NO_REFUND" -> Unit
            "SPLIT" -> {
                // A SPLIT must list at least one allocation.
                val source = action.optJSONArray("allocations") ?: throw IllegalArgumentException("RETURN_SPLIT_ALLOCATIONS_REQUIRED")
                if (source.length() == 0) throw IllegalArgumentException("RETURN_SPLIT_ALLOCATIONS_REQUIRED")
                for (i in 0 until source.length()) {
                    val item = source.getJSONObject(i)
                    val itemType = item.optString("type").uppercase(Locale.ROOT)
                    // Inside a SPLIT only REFUND and UDHAR_REVERSAL are accepted.
                    when (itemType) {
                        "REFUND" -> add(itemType, item.optDouble("amount", -1.0), item.optString("method"))
                        "UDHAR_REVERSAL" -> add(itemType, item.optDouble("amount", -1.0), null)
                        else -> throw IllegalArgumentException("RETURN_FINANCIAL_ALLOCATION_UNSUPPORTED:$itemType")
                    }
                }
            }
            else -> throw IllegalArgumentException("RETURN_FINANCIAL_ACTION_UNSUPPORTED:$type")
        }
        // Sums every allocation, and separately the UDHAR_REVERSAL part that will reduce the
        // customer's balance.
        var total = 0.0
        var reversal = 0.0
        for (i in 0 until allocations.length()) {
            val item = allocations.getJSONObject(i)
            val amount = item.getDouble("amount")
            total += amount
            if (item.getString("type") == "UDHAR_REVERSAL") reversal += amount
        }
        // Allows 0.01 of rounding: against a return value of 100, a financial total of 100.005
        // passes and 100.02 fails.
        if (total > approvedReturnAmount + 0.01) {
            throw IllegalStateException("RETURN_FINANCIAL_EXCEEDS_VALUE:return=$approvedReturnAmount financial=$total")
        }
        // normalized is what goes into the stored return payload; udharAmount drives the balance
        // reversal.
        return ReturnFinancialPlan(
            normalized = JSONObject()
                .put("type", type)
                .put("allocations", allocations)
                .put("total_amount", total),
            totalAmount = total,
            udharAmount = reversal
        )
    }

    /**
     * Records a credit given or a payment received for a customer, updating the balance, ledger
     * and outbox in one transaction.
     */
    fun createUdharTransactionAtomically(input: JSONObject): AtomicCommandResult {
        val database = writableDatabase
        val id = input.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val customerId = input.optString("customer_id").takeIf { it.isNotBlank() }
            ?: return AtomicCommandResult.Error("customer_id is required")
        // Reads "type" or, when absent, "txn_type", upper-cased; only CREDIT_GIVEN and
        // PAYMENT_RECEIVED pass.
        val type = input.optString("type", input.optString("txn_type")).uppercase(Locale.ROOT)
        if (type !in setOf("CREDIT_GIVEN", "PAYMENT_RECEIVED")) {
            return AtomicCommandResult.Error("unsupported udhar type")
        }
        // "amount" first, then "total_paid"; a missing value reads as -1.0 and is refused.
        val amount = input.optDouble("amount", input.optDouble("total_paid", -1.0))
        if (amount <= 0.0) return AtomicCommandResult.Error("amount must be > 0")
        // Credits become UDHAR_CREATED operations and payments UDHAR_PAYMENT; the prefix is also
        // what the settlement report matches on.
        val eventType = if (type == "CREDIT_GIVEN") "UDHAR_CREATED" else "UDHAR_PAYMENT"
        val operationId = "$eventType:$id"
        val now = System.currentTimeMillis()
        // A transaction without a date gets the current UTC time.
        val date = input.optString("date").ifBlank { utcIsoNow(now) }
        // id, customer, type, amount and date are written back normalized so the hash covers them.
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", id); put("customer_id", customerId); put("type", type); put("amount", amount); put("date", date)
        }
        val hash = payloadHash(payload)
        database.beginTransaction()
        try {
            // A replay of an already recorded operation returns the earlier result
            findExistingOperation(database, operationId, hash, operationId, id)?.let {
                database.setTransactionSuccessful(); return it
            }
            // The customer must be live; otherwise CUSTOMER_NOT_FOUND.
            val currentDue = database.rawQuery(
                "SELECT total_due_amount FROM udhar_customers WHERE id = ? AND is_deleted = 0 LIMIT 1",
                arrayOf(customerId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) throw IllegalStateException("CUSTOMER_NOT_FOUND:$customerId")
                cursor.getDouble(0)
            }
            // A payment may not exceed the due by more than 0.000001: with 100 due, 100.0000005
            // passes and 100.01 fails with PAYMENT_EXCEEDS_DUE.
            if (type == "PAYMENT_RECEIVED" && amount > currentDue + 0.000001) {
                throw IllegalStateException("PAYMENT_EXCEEDS_DUE:due=$currentDue")
            }
            // Credit adds (100 + 50 = 150); a payment subtracts and floors at 0.
            val nextDue = if (type == "CREDIT_GIVEN") currentDue + amount else (currentDue - amount).coerceAtLeast(0.0)
            database.insertOrThrow("udhar_transactions", null, ContentValues().apply {
                put("id", id); put("customer_id", customerId); put("type", type); put("amount", amount)
                put("description", input.optString("description", input.optString("notes", "")))
                put("date", date)
                // The payment method is stored upper-cased; when missing it is stored as an empty
                // string.
                if (type == "PAYMENT_RECEIVED") put("payment_method", input.optString("payment_method").uppercase(Locale.US))
                // The row is marked settled when the balance it leaves is at most 0.000001.
                put("is_settled", if (nextDue <= 0.000001) 1 else 0)
                put("revision_version", 1); put("session_id", nullableJsonString(input, "session_id"))
            })
            atomicCommandCheckpoint(eventType, "AFTER_TRANSACTION")
            val updated = database.update(
                "udhar_customers",
                ContentValues().apply { put("total_due_amount", nextDue); put("last_transaction_date", date) },
                "id = ?", arrayOf(customerId)
            )
            // The balance update must touch exactly one row.
            if (updated != 1) throw IllegalStateException("CUSTOMER_BALANCE_UPDATE_FAILED")
            // The ledger entry takes the transaction date, not the commit time.
            database.insertOrThrow("ledger_entries", null, ContentValues().apply {
                put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER")
                put("account_id", customerId); put("amount", amount); put("entry_type", type)
                put("reference_id", id); put("operation_id", operationId); put("created_at", date)
            })
            atomicCommandCheckpoint(eventType, "AFTER_LEDGER")
            insertAtomicAudit(database, operationId, eventType, id, hash, now)
            // Waits on the customer's CUSTOMER_CREATED operation when that is still
            // unacknowledged.
            val outboxId = insertAtomicOutbox(
                database, eventType, operationId, "UDHAR_TRANSACTION", id, payload, hash, now,
                pendingDependencyForEntity(database, "CUSTOMER_CREATED", customerId)
            )
            atomicCommandCheckpoint(eventType, "AFTER_OUTBOX")
            database.setTransactionSuccessful()
            // The new balance is returned in data so callers can show it without another query.
            return AtomicCommandResult.Success(
                outboxId, operationId, id, JSONObject().put("new_balance", nextDue)
            )
        } catch (exception: Exception) {
            return AtomicCommandResult.Error(exception.message ?: "Udhar transaction failed")
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Creates a local expense and queues it for sync in one transaction.
     */
    fun createExpenseAtomically(input: JSONObject): AtomicCommandResult {
        val database = writableDatabase
        val id = input.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val category = input.optString("category").trim()
        val amount = input.optDouble("amount", -1.0)
        // expense_date is preferred; date is read only when expense_date is absent.
        val expenseDate = input.optString("expense_date", input.optString("date")).trim()
        if (category.isBlank()) return AtomicCommandResult.Error("category is required")
        if (amount <= 0.0) return AtomicCommandResult.Error("amount must be > 0")
        if (expenseDate.isBlank()) return AtomicCommandResult.Error("expense_date is required")
        val operationId = "EXPENSE_CREATED:$id"
        // The payload carries the trimmed and checked fields so the hash covers them.
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", id); put("expense_date", expenseDate); put("category", category); put("amount", amount)
        }
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        database.beginTransaction()
        try {
            findExistingOperation(database, operationId, hash, operationId, id)?.let {
                database.setTransactionSuccessful(); return it
            }
            // A duplicate id reaching this insert throws and fails the command.
            database.insertOrThrow("expenses", null, ContentValues().apply {
                put("id", id); put("category", category); put("amount", amount)
                put("description", input.optString("description", ""))
                put("date", expenseDate)
                put("session_id", nullableJsonString(input, "session_id"))
                put("sync_status", "LOCAL_PENDING"); put("is_deleted", 0)
            })
            atomicCommandCheckpoint("EXPENSE_CREATED", "AFTER_EXPENSE")
            insertAtomicAudit(database, operationId, "EXPENSE_CREATED", id, hash, now)
            // Expenses depend on nothing, so no dependency is passed.
            val outboxId = insertAtomicOutbox(
                database, "EXPENSE_CREATED", operationId, "EXPENSE", id, payload, hash, now, null
            )
            atomicCommandCheckpoint("EXPENSE_CREATED", "AFTER_OUTBOX")
            database.setTransactionSuccessful()
            return AtomicCommandResult.Success(outboxId, operationId, id)
        } catch (exception: Exception) {
            return AtomicCommandResult.Error(exception.message ?: "Expense transaction failed")
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Soft-deletes an expense and queues a tombstone operation.
     */
    fun deleteExpenseAtomically(input: JSONObject): AtomicCommandResult {
        val database = writableDatabase
        // Reads "id", or "expense_id" only when "id" is absent.
        val id = input.optString("id", input.optString("expense_id")).takeIf { it.isNotBlank() }
            ?: return AtomicCommandResult.Error("expense id is required")
        val operationId = "EXPENSE_DELETED:$id"
        // The payload is just the id, so repeating the delete yields the same hash and returns
        // DuplicateKey instead of an error.
        val payload = JSONObject().put("id", id)
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        database.beginTransaction()
        try {
            findExistingOperation(database, operationId, hash, operationId, id)?.let {
                database.setTransactionSuccessful(); return it
            }
            // Only a live expense is updated; a missing or already deleted one leaves 0 rows and
            // throws EXPENSE_NOT_FOUND.
            val updated = database.update("expenses", ContentValues().apply {
                put("is_deleted", 1); put("deleted_at", utcIsoNow(now))
                put("sync_status", "LOCAL_PENDING")
            }, "id = ? AND is_deleted = 0", arrayOf(id))
            if (updated != 1) throw IllegalStateException("EXPENSE_NOT_FOUND:$id")
            insertAtomicAudit(database, operationId, "EXPENSE_DELETED", id, hash, now)
            // The delete waits on the expense's creation when that is still unacknowledged, and is
            // flagged as a tombstone.
            val outboxId = insertAtomicOutbox(
                database, "EXPENSE_DELETED", operationId, "EXPENSE", id, payload, hash, now,
                pendingDependencyForEntity(database, "EXPENSE_CREATED", id), tombstone = true
            )
            database.setTransactionSuccessful()
            return AtomicCommandResult.Success(outboxId, operationId, id)
        } catch (exception: Exception) {
            return AtomicCommandResult.Error(exception.message ?: "Expense delete failed")
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Adds one validated allocation: the amount must be positive, and a REFUND needs a method that
     * upper-cases to CASH, CARD, UPI, BANK_TRANSFER, CHEQUE or OTHER ("upi" passes as UPI).
     */
    private fun addAllocation(array: JSONArray, type: String, amount: Double, method: String?) {
        require(amount > 0.0) { "RETURN_FINANCIAL_AMOUNT_INVALID" }
        val item = JSONObject().put("type", type).put("amount", amount)
        if (type == "REFUND") item.put("method", method?.uppercase()?.takeIf { it in setOf("CASH", "CARD", "UPI", "BANK_TRANSFER", "CHEQUE", "OTHER") } ?: throw IllegalArgumentException("REFUND_METHOD_REQUIRED"))
        array.put(item)
    }

    /**
     * Adds up the quantity of one sale line in all earlier returns of the sale; payloads that fail
     * to parse are skipped.
     */
    private fun previouslyReturnedQuantity(db: SQLiteDatabase, saleId: String, saleItemId: String, productId: String): Double =
        db.rawQuery("SELECT payload FROM sale_returns WHERE sale_id = ? ORDER BY created_at, id", arrayOf(saleId)).use { cursor ->
            var total = 0.0
            while (cursor.moveToNext()) {
                val payload = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                val items = payload.optJSONArray("items") ?: continue
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val productKey = item.optString("product_id", item.optString("inventory_id"))
                    // An earlier entry counts when its sale_item_id matches, or when it has none
                    // and its product matches: a line of 5 with earlier returns of 2 and 1 has 3
                    // returned and 2 remaining.
                    if (item.optString("sale_item_id") == saleItemId || (item.optString("sale_item_id").isBlank() && productKey == productId)) total += item.optDouble("quantity", 0.0)
                }
            }
            total
        }

    /**
     * Cancels a whole sale: restocks its items, reverses any credit still owed, soft-deletes the
     * sale and queues a tombstone operation.
     */
    fun cancelSaleAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        // Accepts "sale_id", or "id" only when "sale_id" is absent.
        val saleId = input.optString("sale_id", input.optString("id"))
        if (saleId.isBlank()) return AtomicCommandResult.Error("sale_id is required")
        val operationId = "SALE_CANCELLED:$saleId"
        val now = System.currentTimeMillis()
        val nowIso = utcIsoNow(now)
        db.beginTransaction()
        try {
            // A missing sale throws SALE_NOT_FOUND; a NULL lifecycle status is treated as ACTIVE.
            val (customerId, lifecycleStatus) = db.rawQuery(
                "SELECT customer_id,lifecycle_status FROM sales WHERE id = ? LIMIT 1", arrayOf(saleId)
            ).use { cursor -> if (!cursor.moveToFirst()) throw IllegalStateException("SALE_NOT_FOUND:$saleId"); Pair(if (cursor.isNull(0)) null else cursor.getString(0), cursor.getString(1) ?: "ACTIVE") }
            // Lines without a product are left out; ordering by id keeps the payload, and so the
            // hash, the same on every run.
            val items = JSONArray().also { out -> db.rawQuery("SELECT id,product_id,quantity FROM sale_items WHERE sale_id = ? ORDER BY id", arrayOf(saleId)).use { c -> while (c.moveToNext()) if (!c.isNull(1)) out.put(JSONObject().put("sale_item_id", c.getString(0)).put("inventory_id", c.getString(1)).put("quantity", c.getDouble(2))) } }
            // Credit given for this sale in the ledger; 0 for sales without a customer.
            val ledgerDue = if (customerId.isNullOrBlank()) 0.0 else db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM ledger_entries WHERE reference_id = ? AND entry_type = 'CREDIT_GIVEN'", arrayOf(saleId)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            // A committed cancellation has already booked its reversal under this operation id;
            // using that amount rebuilds the same payload, so a replay hashes equal even though
            // the customer's due has since dropped. Example: credit 300, due 250 gives a reversal
            // of 250 first time and reversedBefore 250 on replay.
            val reversedBefore = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM ledger_entries WHERE operation_id = ? AND entry_type = 'CREDIT_REVERSAL'", arrayOf(operationId)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            // The current due, or 0 when the customer row is missing.
            val customerBefore = if (customerId.isNullOrBlank()) 0.0 else db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            // A reversal already booked for this operation takes precedence over the outstanding credit.
            val udharReversal = if (reversedBefore > 0.0) reversedBefore else minOf(ledgerDue, customerBefore)
            // The payload depends on stored items and balances as well as the input, so the same
            // request can hash differently if those change between calls.
            val payload = JSONObject(input.toString()).apply { remove("operation_id"); remove("idempotency_key"); put("sale_id", saleId); put("items", items); if (!customerId.isNullOrBlank()) put("customer_id", customerId); if (udharReversal > 0.0) put("udhar_reversal_amount", udharReversal) }
            val hash = payloadHash(payload)
            // The duplicate check runs after the payload is rebuilt, since the hash depends on it.
            val duplicate = findExistingOperation(db, operationId, hash, operationId, saleId)
            if (duplicate != null) { db.setTransactionSuccessful(); return duplicate }
            // A cancelled sale without a matching outbox operation is refused.
            if (lifecycleStatus == "CANCELLED") throw IllegalStateException("SALE_ALREADY_CANCELLED")
            val hasReturns = db.rawQuery("SELECT 1 FROM sale_returns WHERE sale_id = ? LIMIT 1", arrayOf(saleId)).use { it.moveToFirst() }
            // A sale with any return must be undone through returns rather than cancelled.
            check(!hasReturns) { "SALE_HAS_RETURNS_USE_RETURN_FLOW" }
            // Each sold line is added back to stock and logged as a positive CANCELLATION
            // movement.
            repeat(items.length()) { index ->
                val item = items.getJSONObject(index); val productId = item.getString("inventory_id"); val quantity = item.getDouble("quantity")
                val stock = db.rawQuery("SELECT stock FROM cached_products WHERE id = ?", arrayOf(productId)).use { if (!it.moveToFirst()) throw IllegalStateException("PRODUCT_NOT_FOUND:$productId"); it.getDouble(0) }
                val stockValues = ContentValues().apply { put("stock", stock + quantity) }
                // check throws IllegalStateException when the product update does not touch
                // exactly one row.
                check(db.update("cached_products", stockValues, "id = ?", arrayOf(productId)) == 1) { "STOCK_REVERSAL_FAILED:$productId" }
                val movement = ContentValues().apply { put("id", UUID.randomUUID().toString()); put("product_id", productId); put("quantity", quantity); put("type", "CANCELLATION"); put("reference_type", "SALE"); put("reference_id", saleId); put("operation_id", operationId); put("created_at", nowIso) }
                db.insertOrThrow("stock_movements", null, movement)
            }
            // Reverses only when there is a customer and something to reverse.
            if (!customerId.isNullOrBlank() && udharReversal > 0.0) {
                val newDue = customerBefore - udharReversal
                // The stored due floors at 0 even if the balance would go below.
                val customerValues = ContentValues().apply { put("total_due_amount", max(0.0, newDue)); put("last_transaction_date", nowIso) }
                check(db.update("udhar_customers", customerValues, "id = ?", arrayOf(customerId)) == 1) { "CUSTOMER_REVERSAL_FAILED" }
                // The reversal row's id is the sale id with ":cancel-reversal", which the
                // settlement report strips to find the cancel operation.
                db.insertOrThrow("udhar_transactions", null, ContentValues().apply { put("id", "$saleId:cancel-reversal"); put("customer_id", customerId); put("type", "CREDIT_REVERSAL"); put("amount", udharReversal); put("description", "Sale cancellation credit reversal"); put("date", nowIso); put("is_settled", if (newDue <= 0.000001) 1 else 0); put("revision_version", 1) })
                // The ledger reversal references the sale, so later ledger sums for this sale
                // include it.
                db.insertOrThrow("ledger_entries", null, ContentValues().apply { put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER"); put("account_id", customerId); put("amount", udharReversal); put("entry_type", "CREDIT_REVERSAL"); put("reference_id", saleId); put("operation_id", operationId); put("created_at", nowIso) })
            }
            // The cancelled sale is also soft-deleted, which drops it from every read that filters
            // is_deleted=0.
            val saleValues = ContentValues().apply { put("lifecycle_status", "CANCELLED"); put("cancelled_at", nowIso); put("is_deleted", 1); put("deleted_at", nowIso) }
            check(db.update("sales", saleValues, "id = ?", arrayOf(saleId)) == 1) { "SALE_CANCEL_FAILED" }
            insertAtomicAudit(db, operationId, "SALE_CANCELLED", saleId, hash, now)
            // Flags the operation as a tombstone and makes it wait on the sale's creation if that
            // is still unacknowledged.
            val outboxId = insertAtomicOutbox(db, "SALE_CANCELLED", operationId, "SALE", saleId, payload, hash, now, pendingDependencyForEntity(db, "SALE_CREATED", saleId), true, saleId)
            db.setTransactionSuccessful(); return AtomicCommandResult.Success(outboxId, operationId, saleId)
        } catch (e: Exception) { return AtomicCommandResult.Error(e.message ?: "Cancel failed") } finally { db.endTransaction() }
    }

    /**
     * Records a partial or full return of sale lines: restocks them, applies the financial action,
     * reverses credit where asked and queues the return.
     */
    fun createReturnAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        // Returns without an id get a random UUID, and so a fresh operation id.
        val returnId = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        val saleId = input.optString("sale_id").ifBlank {
            return AtomicCommandResult.Error("sale_id is required")
        }
        // items must be a non-empty array.
        val requestedItems = input.optJSONArray("items") ?: return AtomicCommandResult.Error("items are required")
        if (requestedItems.length() == 0) return AtomicCommandResult.Error("items are required")
        val operationId = "SALE_RETURNED:$returnId"
        val now = System.currentTimeMillis()
        val currentIssuedAt = utcIsoNow(now)

        db.beginTransaction()
        try {
            // Reads the sale's customer and lifecycle; a missing sale throws SALE_NOT_FOUND.
            val sale = db.rawQuery(
                "SELECT customer_id,lifecycle_status FROM sales WHERE id = ? LIMIT 1",
                arrayOf(saleId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) throw IllegalStateException("SALE_NOT_FOUND:$saleId")
                Pair(
                    if (cursor.isNull(0)) null else cursor.getString(0),
                    cursor.getString(1) ?: "ACTIVE"
                )
            }

            var returnValue = 0.0
            val normalizedItems = JSONArray()
            for (i in 0 until requestedItems.length()) {
                val item = requestedItems.getJSONObject(i)
                val saleItemId = item.optString("sale_item_id")
                val requestedProductId = item.optString("product_id", item.optString("inventory_id"))
                val quantity = item.optDouble("quantity", -1.0)
                // A missing quantity reads as -1.0 and fails this check.
                require(quantity > 0.0) { "return quantity must be > 0" }

                // A snapshot of one sale line, used to price the returned quantity.
                data class Returnable(val id: String, val productId: String, val quantity: Double, val price: Double, val total: Double)
                val returnable = mutableListOf<Returnable>()
                // Looks the line up by sale_item_id when given, otherwise by product within the
                // sale.
                db.rawQuery(
                    if (saleItemId.isNotBlank())
                        "SELECT id,product_id,quantity,price,total FROM sale_items WHERE sale_id = ? AND id = ?"
                    else
                        "SELECT id,product_id,quantity,price,total FROM sale_items WHERE sale_id = ? AND product_id = ? ORDER BY id",
                    arrayOf(saleId, if (saleItemId.isNotBlank()) saleItemId else {
                        /**
                         * Throwing while building the arguments fails the return before the query
                         * runs.
                         */
                        if (requestedProductId.isBlank()) throw IllegalArgumentException("product_id or sale_item_id required")
                        requestedProductId
                    })
                ).use { cursor ->
                    while (cursor.moveToNext()) returnable += Returnable(
                        cursor.getString(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4)
                    )
                }
                // No matching line fails with the id or product that was asked for.
                if (returnable.isEmpty()) throw IllegalStateException("SALE_ITEM_NOT_FOUND:${saleItemId.ifBlank { requestedProductId }}")
                // A product sold on two lines of the same sale cannot be returned without naming
                // the line.
                if (saleItemId.isBlank() && returnable.size > 1) {
                    throw IllegalStateException("RETURN_SALE_ITEM_ID_REQUIRED:$requestedProductId")
                }

                // Only the first matching row is used; with a sale_item_id there is at most one.
                val source = returnable.first()
                // Prefer the line's effective unit price (total / quantity) over the listed price
                val unitPrice = if (source.quantity > 0.0 && source.total > 0.0) source.total / source.quantity else source.price
                // A line totalling 90 for 3 units gives a unit value of 30, so returning 2 is
                // worth 60; a zero total falls back to the listed price.
                val lineValue = unitPrice * quantity
                returnValue += lineValue
                normalizedItems.put(
                    JSONObject()
                        .put("sale_item_id", source.id)
                        .put("product_id", source.productId)
                        .put("inventory_id", source.productId)
                        .put("quantity", quantity)
                        .put("unit_return_value", unitPrice)
                        .put("line_return_value", lineValue)
                )
            }

            // The financial action is checked against the value computed from the sale lines, not
            // against any value the caller sent.
            val financial = normalizeReturnFinancialAction(input.optJSONObject("financial_action"), returnValue)
            // The stored payload carries the normalized lines, the computed value and the
            // normalized action, so the hash is over derived data.
            val payloadJson = JSONObject(input.toString()).apply {
                remove("operation_id"); remove("idempotency_key")
                put("id", returnId); put("sale_id", saleId); put("items", normalizedItems)
                put("return_value", returnValue); put("financial_action", financial.normalized)
                sale.first?.takeIf { it.isNotBlank() }?.let { put("customer_id", it) }
            }
            val hash = payloadHash(payloadJson)
            // The duplicate check comes before the state checks, so a replay still succeeds after
            // the sale has since changed state.
            val existing = findExistingOperation(db, operationId, hash, operationId, returnId)
            if (existing != null) { db.setTransactionSuccessful(); return existing }

            // Only ACTIVE sales take returns; a cancelled sale fails with SALE_NOT_ACTIVE.
            if (sale.second != "ACTIVE") throw IllegalStateException("SALE_NOT_ACTIVE:$saleId")

            // Each line is checked against what is left to return.
            for (i in 0 until normalizedItems.length()) {
                val item = normalizedItems.getJSONObject(i)
                val saleItemId = item.getString("sale_item_id")
                val productId = item.getString("product_id")
                val quantity = item.getDouble("quantity")
                val saleQuantity = db.rawQuery(
                    "SELECT quantity FROM sale_items WHERE id = ? AND sale_id = ?",
                    arrayOf(saleItemId, saleId)
                ).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        throw IllegalStateException("SALE_ITEM_NOT_FOUND:$saleItemId")
                    }
                    cursor.getDouble(0)
                }
                val previouslyReturned =
                    previouslyReturnedQuantity(db, saleId, saleItemId, productId)
                // Sold 5 and returned 3 earlier leaves 2; asking for 2.5 fails with
                // RETURN_EXCEEDS_REMAINING and available=2.0.
                val remaining = saleQuantity - previouslyReturned
                if (quantity > remaining + 0.000001) {
                    throw IllegalStateException(
                        "RETURN_EXCEEDS_REMAINING:$saleItemId:" +
                            "available=$remaining"
                    )
                }
            }

            // Reversal limits apply only when the action reverses credit.
            if (financial.udharAmount > 0.0) {
                val customerId = sale.first ?: throw IllegalStateException("UDHAR_REVERSAL_CUSTOMER_REQUIRED")
                // Net credit on this sale: credit given minus earlier reversals, so a 400 credit
                // with 100 already reversed allows at most 300.
                val originalCredit = db.rawQuery(
                    "SELECT COALESCE(SUM(CASE WHEN entry_type='CREDIT_GIVEN' THEN amount WHEN entry_type='CREDIT_REVERSAL' THEN -amount ELSE 0 END),0) FROM ledger_entries WHERE reference_id = ?",
                    arrayOf(saleId)
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
                val currentDue = db.rawQuery(
                    "SELECT total_due_amount FROM udhar_customers WHERE id = ? LIMIT 1",
                    arrayOf(customerId)
                ).use { cursor -> if (!cursor.moveToFirst()) throw IllegalStateException("CUSTOMER_NOT_FOUND:$customerId"); cursor.getDouble(0) }
                // Both limits allow 0.000001 of rounding.
                if (financial.udharAmount > originalCredit + 0.000001) throw IllegalStateException("UDHAR_REVERSAL_EXCEEDS_SALE_CREDIT:$originalCredit")
                // A reversal also cannot exceed what the customer currently owes.
                if (financial.udharAmount > currentDue + 0.000001) throw IllegalStateException("UDHAR_REVERSAL_EXCEEDS_CURRENT_DUE:$currentDue")
            }

            // Restocks each returned line and logs a RETURN movement referencing the return.
            for (i in 0 until normalizedItems.length()) {
                val item = normalizedItems.getJSONObject(i)
                val productId = item.getString("product_id")
                val quantity = item.getDouble("quantity")
                val stock = db.rawQuery("SELECT stock FROM cached_products WHERE id = ?", arrayOf(productId)).use { cursor ->
                    if (!cursor.moveToFirst()) throw IllegalStateException("PRODUCT_NOT_FOUND:$productId")
                    cursor.getDouble(0)
                }
                // The product update must touch exactly one row, or the return fails with
                // RETURN_STOCK_FAILED.
                if (db.update("cached_products", ContentValues().apply {
                        put("stock", stock + quantity)
                    }, "id = ?", arrayOf(productId)) != 1
                ) {
                    throw IllegalStateException("RETURN_STOCK_FAILED:$productId")
                }
                db.insertOrThrow("stock_movements", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("product_id", productId); put("quantity", quantity)
                    put("type", "RETURN"); put("reference_type", "RETURN"); put("reference_id", returnId)
                    put("operation_id", operationId); put("created_at", currentIssuedAt)
                })
            }

            // Applies the reversal after stock, using the limits checked above.
            if (financial.udharAmount > 0.0) {
                val customerId = sale.first!!
                // Re-reads the due inside the same transaction before subtracting.
                val current = db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                    cursor.moveToFirst(); cursor.getDouble(0)
                }
                // Floors at 0: due 120 with a reversal of 150 is stored as 0.
                val next = max(0.0, current - financial.udharAmount)
                db.update("udhar_customers", ContentValues().apply { put("total_due_amount", next); put("last_transaction_date", currentIssuedAt) }, "id = ?", arrayOf(customerId))
                    .also { if (it != 1) throw IllegalStateException("CUSTOMER_REVERSAL_FAILED") }
                // The reversal row's id is the return id with ":udhar-reversal", which the
                // settlement report matches to the return operation.
                db.insertOrThrow("udhar_transactions", null, ContentValues().apply {
                    put("id", "$returnId:udhar-reversal"); put("customer_id", customerId); put("type", "CREDIT_REVERSAL")
                    put("amount", financial.udharAmount); put("description", "Sale return credit reversal"); put("date", currentIssuedAt)
                    put("is_settled", if (next <= 0.000001) 1 else 0); put("revision_version", 1)
                })
                // References the sale rather than the return, so the net-credit query above sees
                // this reversal on later returns of the same sale.
                db.insertOrThrow("ledger_entries", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER"); put("account_id", customerId)
                    put("amount", financial.udharAmount); put("entry_type", "CREDIT_REVERSAL"); put("reference_id", saleId)
                    put("operation_id", operationId); put("created_at", currentIssuedAt)
                })
            }

            // Later returns and reports read quantities and values from this stored payload.
            db.insertOrThrow("sale_returns", null, ContentValues().apply {
                put("id", returnId); put("sale_id", saleId); put("payload", payloadJson.toString())
                put("created_at", currentIssuedAt); put("sync_status", "LOCAL_PENDING")
            })
            insertAtomicAudit(db, operationId, "SALE_RETURNED", returnId, hash, now)
            // Waits on the sale's creation when that is still unacknowledged.
            val outboxId = insertAtomicOutbox(
                db, "SALE_RETURNED", operationId, "SALE_RETURN", returnId, payloadJson, hash,
                now, pendingDependencyForEntity(db, "SALE_CREATED", saleId), invoiceUuid = saleId
            )
            db.setTransactionSuccessful()
            // Reports the computed return value and the total the financial action moved.
            return AtomicCommandResult.Success(
                outboxId, operationId, returnId,
                JSONObject().put("return_value", returnValue).put("financial_total", financial.totalAmount)
            )
        } catch (e: Exception) {
            return AtomicCommandResult.Error(e.message ?: "Return failed")
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns SYNCING rows whose lease has run out to RETRY_PENDING and clears the lock: a lease
     * ending at 1000 is recovered when now is 1000 or later. Returns the number of rows recovered.
     */
    fun recoverExpiredSyncLeases(now: Long = System.currentTimeMillis()): Int =
        writableDatabase.update(TABLE_SALE_OUTBOX, ContentValues().apply {
            put("sync_status", "RETRY_PENDING")
            putNull("locked_at")
            putNull("locked_by")
            putNull("lease_expires_at")
            put("last_error", "LEASE_EXPIRED_RECOVERY")
        },
            "sync_status = 'SYNCING' AND lease_expires_at IS NOT NULL AND lease_expires_at <= ?",
            arrayOf(now.toString())
        )

    /**
     * Leases the next ready outbox row to workerId inside one transaction and returns it, or null
     * when nothing is ready or another worker took the row first.
     */
    fun acquireNextSyncOperation(workerId: String, leaseMs: Long = 120_000L): LeasedOutboxItem? {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // Recovery runs first in the same transaction, so a row whose earlier lease expired
            // can be leased again right away.
            recoverExpiredSyncLeases(now)
            // A row is ready when it is LOCAL_PENDING or RETRY_PENDING, past its retry time, has
            // operation id, key and hash, and its dependency, if any, is ACKNOWLEDGED. Rows go in
            // sequence_no order, with id standing in where sequence_no is NULL.
            val candidate = db.rawQuery(
                "SELECT o.id,o.operation_id,o.idempotency_key,o.operation_type,o.payload,o.payload_hash,o.attempts " +
                "FROM sale_outbox o " +
                "WHERE o.sync_status IN ('LOCAL_PENDING','RETRY_PENDING') " +
                "AND (o.next_retry_at IS NULL OR o.next_retry_at <= ?) " +
                "AND o.operation_id IS NOT NULL AND o.idempotency_key IS NOT NULL AND o.payload_hash IS NOT NULL " +
                "AND (" +
                "o.depends_on_operation_id IS NULL OR EXISTS (" +
                "SELECT 1 FROM sale_outbox d WHERE d.operation_id=o.depends_on_operation_id AND d.sync_status='ACKNOWLEDGED'" +
                ")" +
                ") ORDER BY COALESCE(o.sequence_no,o.id),o.id LIMIT 1",
                arrayOf(now.toString())
            ).use { cursor -> if (cursor.moveToFirst()) arrayOf<Any?>(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)) else null }
            if (candidate == null) {
                db.setTransactionSuccessful()
                return null
            }
            val id = candidate[0] as Long
            // The attempt counter is raised at lease time, not when a send fails.
            val attempt = (candidate[6] as Int) + 1
            // The status condition repeats the selection, so if another worker locked the row in
            // between, 0 rows change and this call returns null.
            val locked = db.update(TABLE_SALE_OUTBOX, ContentValues().apply {
                put("sync_status", "SYNCING")
                put("locked_at", now)
                put("locked_by", workerId)
                // The default lease is 120000 ms, two minutes; recoverExpiredSyncLeases frees the
                // row after that.
                put("lease_expires_at", now + leaseMs)
                put("last_attempt_at", now)
                put("attempts", attempt)
                putNull("last_error")
            }, "id=? AND sync_status IN ('LOCAL_PENDING','RETRY_PENDING')", arrayOf(id.toString()))
            if (locked != 1) {
                db.setTransactionSuccessful()
                return null
            }
            db.setTransactionSuccessful()
            // envelope is the whole stored payload JSON, with operation id, key, type, hash and
            // inner payload.
            return LeasedOutboxItem(id, candidate[1] as String, candidate[2] as String,
                candidate[3] as String, candidate[4] as String, candidate[5] as String, attempt)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Moves a leased row to ACKNOWLEDGED and writes an audit row in one transaction; a missing row
     * throws OUTBOX_NOT_FOUND.
     */
    fun markSyncAcknowledged(rowId: Long, ack: String, serverEntityId: String?, changeSequence: Long?) {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            val opId = db.rawQuery("SELECT operation_id FROM sale_outbox WHERE id=?", arrayOf(rowId.toString()))
                .use { if (it.moveToFirst()) it.getString(0) else throw IllegalStateException("OUTBOX_NOT_FOUND") }
            // Only a row still in SYNCING is acknowledged; if its lease already expired and it
            // went back to RETRY_PENDING, ACK_STATE_MISMATCH is thrown and nothing is written.
            val updated = db.update(TABLE_SALE_OUTBOX, ContentValues().apply {
        put("sync_status","ACKNOWLEDGED"); put("server_ack_payload",ack); put("acknowledged_at",now)
        // A blank server entity id keeps the existing value.
        if(!serverEntityId.isNullOrBlank()) put("server_entity_id",serverEntityId)
        putNull("locked_at"); putNull("locked_by"); putNull("lease_expires_at"); putNull("next_retry_at"); putNull("last_error")
      }, "id=? AND sync_status='SYNCING'", arrayOf(rowId.toString()))
            if (updated != 1) throw IllegalStateException("ACK_STATE_MISMATCH")
            db.insertOrThrow(TABLE_SYNC_AUDIT_LOG, null, ContentValues().apply {
                put("operation_id", opId); put("operation_type", "SYNC"); put("event_type", "SYNC_ACK")
                put("timestamp", now); put("server_response", ack)
                // details stays NULL unless a change sequence was given.
                put("details", changeSequence?.let { JSONObject().put("change_sequence", it).toString() })
                put("status", "ACKNOWLEDGED")
            })
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Puts a row back for retry after delayMs: a 30000 ms delay makes it ready 30 seconds later.
     * It updates by id alone, whatever the current status, and leaves attempts as they are.
     */
    fun markSyncRetry(rowId: Long, error: String, delayMs: Long) {
        val now = System.currentTimeMillis()
        val db = writableDatabase
        db.update(TABLE_SALE_OUTBOX, ContentValues().apply { put("sync_status","RETRY_PENDING"); put("last_error",error); put("next_retry_at",now+delayMs); putNull("locked_at"); putNull("locked_by"); putNull("lease_expires_at") }, "id=?", arrayOf(rowId.toString()))
    }

    /**
     * Ends a row's sync in CONFLICT, REJECTED or DEAD_LETTER and records a conflict row holding
     * the local payload and any server data; other statuses fail require with
     * IllegalArgumentException.
     */
    fun markSyncTerminal(rowId: Long, status: String, error: String, serverData: String? = null) {
        require(status in setOf("CONFLICT","REJECTED","DEAD_LETTER"))
        val db = writableDatabase
        db.beginTransaction()
        try {
            val info = db.rawQuery("SELECT operation_id,payload FROM sale_outbox WHERE id=?", arrayOf(rowId.toString()))
                .use { if(it.moveToFirst()) Pair(it.getString(0),it.getString(1)) else throw IllegalStateException("OUTBOX_NOT_FOUND") }
            // Clears the lease so the row is not recovered back to RETRY_PENDING later.
            db.update(TABLE_SALE_OUTBOX, ContentValues().apply { put("sync_status",status); put("last_error",error); putNull("locked_at"); putNull("locked_by"); putNull("lease_expires_at") }, "id=?", arrayOf(rowId.toString()))
            db.insertOrThrow(TABLE_SYNC_CONFLICTS, null, ContentValues().apply {
        put("operation_id",info.first); put("conflict_type",status); put("local_data",info.second); put("server_data",serverData); put("resolution_status","UNRESOLVED"); put("created_at",System.currentTimeMillis())
      })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Newest acknowledged rows first, capped at limit.
     */
    fun getAcknowledgedForReconciliation(limit: Int = 100): List<ReconcileOperation> = readableDatabase.rawQuery(
        "SELECT id,operation_id,payload_hash,server_entity_id,acknowledged_at FROM sale_outbox WHERE sync_status='ACKNOWLEDGED' ORDER BY acknowledged_at DESC LIMIT ?",
        arrayOf(limit.toString())
    ).use { c -> buildList { while(c.moveToNext()) add(ReconcileOperation(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getLong(4))) } }

    /**
     * Kept so existing calls compile; any call throws LEGACY_SYNC_DISABLED.
     */
    @Deprecated("Offline-first V1 uses explicit atomic commands")
    fun enqueueSyncOperation(operationType: String, payloadJson: String, idempotencyKey: String?, baseRevision: Int?): Long {
        throw UnsupportedOperationException("LEGACY_SYNC_DISABLED")
    }

    /**
     * Returns only rows in the older 'PENDING' status, oldest first; rows without operation_id
     * report their row id as text.
     */
    fun pendingSyncOperations(): List<SyncOutboxItem> =
        readableDatabase.rawQuery("SELECT id, COALESCE(operation_id, CAST(id AS TEXT)), operation_type, payload FROM sale_outbox WHERE sync_status = 'PENDING' ORDER BY created_at ASC", null).use {
            buildList {
                while (it.moveToNext()) {
                    add(SyncOutboxItem(it.getLong(0), it.getString(1), it.getString(2), it.getString(3)))
                }
            }
        }

    /**
     * Sets CONFLICT without writing a sync_conflicts row or clearing the lease, unlike
     * markSyncTerminal.
     */
    fun markConflict(id: Long, message: String) {
        writableDatabase.execSQL("UPDATE sale_outbox SET sync_status = 'CONFLICT', last_error = ? WHERE id = ?", arrayOf(message, id.toString()))
    }

    /**
     * Same as markConflict with DEAD_LETTER.
     */
    fun markDeadLetter(id: Long, message: String) {
        writableDatabase.execSQL("UPDATE sale_outbox SET sync_status = 'DEAD_LETTER', last_error = ? WHERE id = ?", arrayOf(message, id.toString()))
    }

    /**
     * Lists up to 50 newest DEAD_LETTER and CONFLICT rows; the conflict_type field carries the
     * row's sync_status and server_message its last_error.
     */
    @Throws(JSONException::class)
    fun getRecentSyncErrors(): String {
        val db = readableDatabase
        val jsonArray = org.json.JSONArray()
        val cursor = db.rawQuery("SELECT id, COALESCE(operation_id, CAST(id AS TEXT)), sync_status, payload, last_error, created_at FROM sale_outbox WHERE sync_status IN ('DEAD_LETTER', 'CONFLICT') ORDER BY created_at DESC LIMIT 50", null)
        cursor.use {
            while (it.moveToNext()) {
                val obj = org.json.JSONObject()
                obj.put("row_id", it.getLong(0))
                obj.put("operation_id", it.getString(1))
                obj.put("conflict_type", it.getString(2))
                obj.put("payload", it.getString(3))
                obj.put("server_message", it.getString(4))
                obj.put("timestamp", it.getLong(5))
                jsonArray.put(obj)
            }
        }
        return jsonArray.toString()
    }

    /**
     * Adds one attempt and records the error without changing the status.
     */
    fun markSaleFailure(id: Long, message: String) {
        writableDatabase.execSQL("UPDATE sale_outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?", arrayOf(message, id.toString()))
    }

    /**
     * Kept so existing calls compile; deleting outbox rows always throws.
     */
    @Deprecated("Outbox rows are durable financial/sync evidence and must not be deleted")
    fun removeSale(id: Long) {
        throw UnsupportedOperationException("OUTBOX_DELETE_DISABLED")
    }

    fun pruneOldData() {
        // Fifteen days in milliseconds: 15 × 24 × 60 × 60 × 1000 = 1296000000.
        val fifteenDaysAgo = System.currentTimeMillis() - (15L * 24 * 60 * 60 * 1000)
        // Deletes older cache entries except keys containing "dashboard" or "udhar/summary"; LIKE
        // matches ASCII letters without regard to case.
        writableDatabase.delete(TABLE_CACHE_STORE, "cached_at < ? AND cache_key NOT LIKE '%dashboard%' AND cache_key NOT LIKE '%udhar/summary%'", arrayOf(fifteenDaysAgo.toString()))
    }

    /**
     * Counts rows not yet ACKNOWLEDGED or SYNCED, including rows whose status is NULL.
     */
    fun unacknowledgedCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM sale_outbox WHERE sync_status IS NULL OR sync_status NOT IN ('ACKNOWLEDGED','SYNCED')",
        null
    ).use { if (it.moveToFirst()) it.getInt(0) else throw IllegalStateException("OUTBOX_STATE_UNKNOWN") }

    /**
     * The same three statuses block replaceProductsSnapshot and feed the health reports.
     */
    fun pendingCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('PENDING', 'LOCAL_PENDING', 'RETRY_PENDING')",
        null
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Writes a free-form audit row; insert returns -1 on failure and that result is ignored.
     */
    fun logSyncEvent(operationId: String, phase: String, eventType: String, status: String, details: String? = null, serverResponse: String? = null) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("operation_id", operationId)
            put("operation_type", phase)
            put("event_type", eventType)
            put("timestamp", System.currentTimeMillis())
            put("details", details)
            put("server_response", serverResponse)
            put("status", status)
        }
        db.insert(TABLE_SYNC_AUDIT_LOG, null, values)
    }

    // --- Sync Audit Log ---

    fun getSyncAuditLog(operationId: String): String {
        // Reads SELECT * by position, which works because both creating paths lay out id,
        // operation_id, operation_type, event_type, timestamp, details, server_response and status
        // in that order.
        val db = readableDatabase
        val logs = JSONArray()
        db.rawQuery("SELECT * FROM sync_audit_log WHERE operation_id = ? ORDER BY timestamp DESC", arrayOf(operationId)).use { cursor ->
            while (cursor.moveToNext()) {
                logs.put(JSONObject().apply {
                    put("id", cursor.getInt(0))
                    put("operation_id", cursor.getString(1))
                    put("operation_type", cursor.getString(2))
                    put("event_type", cursor.getString(3))
                    put("timestamp", cursor.getLong(4))
                    put("details", cursor.getString(5))
                    put("server_response", cursor.getString(6))
                    put("status", cursor.getString(7))
                })
            }
        }
        return JSONObject().put("audit_log", logs).toString()
    }

    // --- Conflict Management ---
    fun createConflict(operationId: String, type: String, localPayload: String, serverPayload: String? = null): Long {
        // Returns the new row id, or -1 when the insert fails.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("operation_id", operationId)
            put("conflict_type", type)
            put("local_data", localPayload)
            put("server_data", serverPayload)
            put("resolution_status", "UNRESOLVED")
            put("created_at", System.currentTimeMillis())
        }
        return db.insert("sync_conflicts", null, values)
    }

    /**
     * Marks a conflict resolved with the given action and reports whether a row changed.
     */
    fun resolveConflict(conflictId: Long, resolutionAction: String): Boolean {
        val db = writableDatabase
        
        // Safe conflict resolution for Udhar operations
        if (resolutionAction == "KEEP_LOCAL") {
            // Looks up the outbox type of the conflict's operation; a conflict with no matching
            // outbox row skips the check below.
            db.rawQuery("SELECT o.operation_type FROM sale_outbox o INNER JOIN sync_conflicts c ON o.operation_id = c.operation_id WHERE c.id = ?", 
                arrayOf(conflictId.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    val opType = cursor.getString(0) ?: ""
                    // Udhar operations (type starting UDHAR_) refuse KEEP_LOCAL; the conflict
                    // stays UNRESOLVED and false is returned.
                    if (opType.startsWith("UDHAR_")) {
                        Log.e(TAG, "KEEP_LOCAL rejected for Udhar operation to prevent ledger corruption")
                        return false
                    }
                }
            }
        }

        val values = ContentValues().apply {
            put("resolution_status", "RESOLVED")
            put("resolution_action", resolutionAction)
            put("resolved_at", System.currentTimeMillis())
        }
        // False when no conflict has that id.
        val updated = db.update("sync_conflicts", values, "id = ?", arrayOf(conflictId.toString()))
        return updated > 0
    }

    /**
     * Oldest unresolved conflicts first.
     */
    fun getUnresolvedConflicts(): String {
        val db = readableDatabase
        val conflicts = JSONArray()
        db.rawQuery("SELECT * FROM sync_conflicts WHERE resolution_status = 'UNRESOLVED' ORDER BY created_at ASC", null).use { cursor ->
            while (cursor.moveToNext()) {
                conflicts.put(JSONObject().apply {
                    put("id", cursor.getInt(0))
                    put("operation_id", cursor.getString(1))
                    put("conflict_type", cursor.getString(2))
                    put("local_data", cursor.getString(3))
                    put("server_data", cursor.getString(4))
                    put("resolution_status", cursor.getString(5))
                    // Indexes 6 and 7 (resolution_action, resolved_at) are skipped; created_at is
                    // read by position 8, which relies on the table's column order.
                    put("created_at", cursor.getLong(8))
                })
            }
        }
        return JSONObject().put("conflicts", conflicts).toString()
    }

    // --- Data Integrity ---
    fun performIntegrityCheck(checkType: String): String {
        // Runs one of three named checks, records the outcome in sync_integrity_checks and returns
        // the report as JSON.
        val db = readableDatabase
        val report = JSONObject()
        val stats = JSONObject()
        
        try {
            when (checkType) {
                "FULL" -> {
                    // 1. Check for orphaned outbox items (unknown operation type)
                    val orphaned = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE operation_type NOT IN ('SALE_CREATED','PAYMENT_CREATED','CUSTOMER_CREATED','UDHAR_CREATED','UDHAR_PAYMENT','EXPENSE_CREATED','EXPENSE_DELETED','SALE_CANCELLED','SALE_RETURNED','CREATE_INVOICE','UDHAR_MANUAL','UDHAR_ADVANCE_DEPOSIT','UDHAR_ADVANCE_APPLY','CREATE_CUSTOMER')", null).use { 
                        if (it.moveToFirst()) it.getInt(0) else 0 
                    }
                    stats.put("orphaned_outbox_items", orphaned)

                    // 2. Check for duplicate idempotency keys
                    val duplicates = JSONObject()
                    // Maps each key that appears more than once to its count.
                    db.rawQuery("SELECT idempotency_key, COUNT(*) FROM sale_outbox WHERE idempotency_key IS NOT NULL GROUP BY idempotency_key HAVING COUNT(*) > 1", null).use {
                        while (it.moveToNext()) {
                            duplicates.put(it.getString(0), it.getInt(1))
                        }
                    }
                    stats.put("duplicate_idempotency_keys", duplicates)

                    // 3. Check for negative timestamps
                    val negativeTs = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE created_at < 0", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    stats.put("negative_timestamps", negativeTs)

                    // 4. Check for inconsistent Udhar balances
                    val inconsistentUdhar = db.rawQuery("SELECT COUNT(*) FROM udhar_customers WHERE total_due_amount < 0", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    stats.put("inconsistent_udhar_balances", inconsistentUdhar)

                    // Any non-zero finding makes the FULL check WARNING.
                    val status = if (orphaned > 0 || duplicates.length() > 0 || negativeTs > 0 || inconsistentUdhar > 0) "WARNING" else "HEALTHY"
                    report.put("status", status)
                }
                "OUTBOX_ONLY" -> {
                    // failed counts CONFLICT among other terminal statuses, so a conflict row is
                    // counted in both failed and conflicts.
                    val pending = pendingCount()
                    val failed = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('CONFLICT','REJECTED','DEAD_LETTER')", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    val conflicts = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status = 'CONFLICT'", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    stats.put("pending_count", pending)
                    stats.put("failed_count", failed)
                    stats.put("conflict_count", conflicts)
                    report.put("status", if (failed > 0 || conflicts > 0) "WARNING" else "HEALTHY")
                }
                "UDHAR_CONSISTENCY" -> {
                    val customers = db.rawQuery("SELECT COUNT(*) FROM udhar_customers", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    val transactions = db.rawQuery("SELECT COUNT(*) FROM udhar_transactions", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    
                    stats.put("customer_count", customers)
                    stats.put("transaction_count", transactions)
                    
                    // Transactions whose customer no longer exists
                    val orphanedTrans = db.rawQuery("SELECT COUNT(*) FROM udhar_transactions WHERE customer_id NOT IN (SELECT id FROM udhar_customers)", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    stats.put("orphaned_transactions", orphanedTrans)
                    
                    // Only this check reports ERROR, which logs the action as
                    // MANUAL_REVIEW_REQUIRED.
                    report.put("status", if (orphanedTrans > 0) "ERROR" else "HEALTHY")
                }
                else -> report.put("status", "HEALTHY")
            }
            
            report.put("details", stats)
            report.put("timestamp", System.currentTimeMillis())

            // Log result to table
            val values = ContentValues().apply {
                put("check_type", checkType)
                put("timestamp", System.currentTimeMillis())
                put("result", report.getString("status"))
                put("details", stats.toString())
                put("action_taken", if (report.getString("status") == "ERROR") "MANUAL_REVIEW_REQUIRED" else "AUTO_LOGGED")
            }
            // Only reached when the checks succeed; a thrown exception skips the insert and sets
            // ERROR in the returned report.
            db.insert("sync_integrity_checks", null, values)

        } catch (e: Exception) {
            report.put("status", "ERROR")
            report.put("error", e.message)
            Log.e(TAG, "Integrity check failed", e)
        }

        return report.toString()
    }

    /**
     * Dumps outbox or customer rows to JSON, stores the bytes as a PENDING export and returns its
     * row id; unknown types return -1 without writing.
     */
    fun createEmergencyExport(exportType: String): Long {
        val db = writableDatabase
        
        val data = when (exportType) {
            "PENDING_SALES" -> {
                val items = JSONArray()
                // Every row not ACKNOWLEDGED, terminal statuses included; rows with a NULL status
                // do not satisfy != and are left out.
                db.rawQuery("SELECT * FROM sale_outbox WHERE sync_status != 'ACKNOWLEDGED' ORDER BY created_at ASC", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            // Every column is exported as text through getString, numbers
                            // included.
                            val value = cursor.getString(i)
                            item.put(name, value)
                        }
                        items.put(item)
                    }
                }
                items.toString()
            }
            "ALL_OUTBOX" -> {
                val items = JSONArray()
                // All outbox rows, oldest first.
                db.rawQuery("SELECT * FROM sale_outbox ORDER BY created_at ASC", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            val value = cursor.getString(i)
                            item.put(name, value)
                        }
                        items.put(item)
                    }
                }
                items.toString()
            }
            "UDHAR_DATA" -> {
                val export = JSONObject()
                val items = JSONArray()
                // All customers, deleted ones included, sorted by name.
                db.rawQuery("SELECT * FROM udhar_customers ORDER BY full_name ASC", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            val value = cursor.getString(i)
                            item.put(name, value)
                        }
                        items.put(item)
                    }
                }
                export.put("customers", items)
                export.toString()
            }
            else -> ""
        }

        // Only the unknown-type branch yields an empty string; the others always produce at least
        // "[]" or an object.
        if (data.isEmpty()) return -1L

        val values = ContentValues().apply {
            put("export_type", exportType)
            // Kotlin's toByteArray encodes UTF-8.
            put("data", data.toByteArray())
            put("created_at", System.currentTimeMillis())
            put("status", "PENDING")
        }
        return db.insert("emergency_exports", null, values)
    }

    /**
     * Returns one export with its data decoded back from UTF-8, or an error object when the id is
     * unknown.
     */
    fun getEmergencyExport(exportId: Long): String {
        val db = readableDatabase
        db.rawQuery(
            "SELECT data, export_type, created_at, status FROM emergency_exports WHERE id = ?",
            arrayOf(exportId.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                val data = cursor.getBlob(0)
                val exportType = cursor.getString(1)
                val createdAt = cursor.getLong(2)
                val status = cursor.getString(3)

                JSONObject().apply {
                    put("id", exportId)
                    put("export_type", exportType)
                    put("created_at", createdAt)
                    put("status", status)
                    put("data", String(data))
                }.toString()
            } else {
                JSONObject().apply {
                    put("error", "Export not found")
                }.toString()
            }
        }
    }

    /**
     * Lists exports newest first without their data.
     */
    fun listEmergencyExports(): String {
        val db = readableDatabase
        val exports = JSONArray()

        db.rawQuery(
            "SELECT id, export_type, created_at, status, file_path FROM emergency_exports ORDER BY created_at DESC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val export = JSONObject().apply {
                    put("id", cursor.getInt(0))
                    put("export_type", cursor.getString(1))
                    put("created_at", cursor.getLong(2))
                    put("status", cursor.getString(3))
                    put("file_path", cursor.getString(4))
                }
                exports.put(export)
            }
        }

        return JSONObject().apply {
            put("exports", exports)
        }.toString()
    }

    /** Enhanced sync status with detailed monitoring */
    fun getEnhancedSyncStatus(): String {
        // Gathers outbox counts, unresolved conflicts, recent audit events and the last integrity
        // check into one JSON status.
        val db = readableDatabase
        val status = JSONObject()

        try {
            // Outbox status
            val pending = pendingCount()
            val failed = db.rawQuery(
                "SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('CONFLICT','REJECTED','DEAD_LETTER')",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            val conflicts = db.rawQuery(
                "SELECT COUNT(*) FROM sale_outbox WHERE sync_status = 'CONFLICT'",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            val total = db.rawQuery(
                "SELECT COUNT(*) FROM sale_outbox",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            status.put("outbox", JSONObject().apply {
                put("pending", pending)
                put("failed", failed)
                put("conflicts", conflicts)
                put("total", total)
            })

            // Conflicts status
            val unresolvedConflicts = db.rawQuery(
                "SELECT COUNT(*) FROM sync_conflicts WHERE resolution_status = 'UNRESOLVED'",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            status.put("conflicts", JSONObject().apply {
                put("unresolved", unresolvedConflicts)
            })

            // Recent sync activity
            val recentActivity = JSONArray()
            // Reads columns 2, 3, 4 and 7 of sync_audit_log by position: operation_type,
            // event_type, timestamp and status.
            db.rawQuery(
                "SELECT * FROM sync_audit_log ORDER BY timestamp DESC LIMIT 10",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    recentActivity.put(JSONObject().apply {
                        put("operation_type", c.getString(2))
                        put("event_type", c.getString(3))
                        put("timestamp", c.getLong(4))
                        put("status", c.getString(7))
                    })
                }
            }
            status.put("recent_activity", recentActivity)

            // Last integrity check
            db.rawQuery(
                "SELECT * FROM sync_integrity_checks ORDER BY timestamp DESC LIMIT 1",
                null
            ).use { c ->
                if (c.moveToFirst()) {
                    // Positions 1, 2 and 3 of sync_integrity_checks are check_type, timestamp and
                    // result.
                    status.put("last_integrity_check", JSONObject().apply {
                        put("check_type", c.getString(1))
                        put("timestamp", c.getLong(2))
                        put("result", c.getString(3))
                    })
                }
            }

            // The first match wins: 3 pending and 1 failed with no conflicts gives
            // ISSUES_DETECTED, while any conflict gives ATTENTION_REQUIRED.
            status.put("overall_health", when {
                pending == 0 && failed == 0 && conflicts == 0 && unresolvedConflicts == 0 -> "HEALTHY"
                conflicts > 0 || unresolvedConflicts > 0 -> "ATTENTION_REQUIRED"
                failed > 0 -> "ISSUES_DETECTED"
                pending > 0 -> "SYNC_PENDING"
                else -> "UNKNOWN"
            })

            status.put("timestamp", System.currentTimeMillis())
        } catch (e: Exception) {
            status.put("error", e.message)
            status.put("overall_health", "ERROR")
        }

        return status.toString()
    }

    /**
     * The global pull cursor; 0 when no pull has been stored yet or the column is NULL.
     */
    fun getChangeSequenceWatermark(): Long =
        readableDatabase.rawQuery(
            "SELECT COALESCE(last_change_sequence,0) FROM sync_watermarks WHERE entity='v1_global'",
            null
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    /**
     * Applies one pulled page and stores nextCursor in the same transaction, so either the whole
     * page and the cursor commit or neither does and false is returned.
     */
    fun applyPullBatch(changes: JSONArray, nextCursor: Long): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            for (i in 0 until changes.length()) {
                val change = changes.getJSONObject(i)
                // getLong throws when sequence_id is missing, which rolls back the whole page.
                val seq = change.getLong("sequence_id")
                val opId = change.optString("operation_id")
                // Changes without an operation id are skipped and not recorded as applied.
                if (opId.isBlank()) continue
                // Operations already in remote_applied_operations are skipped, so re-delivered
                // pages change nothing.
                val exists = db.rawQuery(
                    "SELECT 1 FROM remote_applied_operations WHERE operation_id=?",
                    arrayOf(opId)
                ).use { it.moveToFirst() }
                if (!exists) {
                    // Operations that originated here already have their local effect, so they are
                    // recorded as applied without being projected again.
                    val localOutboxExists = db.rawQuery(
                        "SELECT 1 FROM sale_outbox WHERE operation_id=? LIMIT 1",
                        arrayOf(opId)
                    ).use { it.moveToFirst() }
                    if (!localOutboxExists) {
                        applyRemoteProjection(
                            db,
                            change.optString("operation_type").ifBlank { opId.substringBefore(':') },
                            when (val raw = change.opt("payload")) {
                                is JSONObject -> raw
                                is String -> runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                                else -> JSONObject()
                            },
                            opId
                        )
                    }
                    // Recorded for both projected and locally originated operations.
                    db.insertWithOnConflict("remote_applied_operations", null, ContentValues().apply {
                        put("operation_id", opId)
                        put("change_sequence", seq)
                        put("applied_at", System.currentTimeMillis())
                    }, SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
            // The cursor moves to nextCursor even for an empty page; REPLACE rewrites the whole
            // row with last_sync_timestamp 0 and bootstrap_complete 1.
            db.insertWithOnConflict("sync_watermarks", null, ContentValues().apply {
                put("entity", "v1_global")
                put("last_sync_timestamp", 0)
                put("last_change_sequence", nextCursor)
                put("bootstrap_complete", 1)
                put("updated_at", utcIsoNow())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful(); true
        } catch (e: Exception) {
            // Any exception is logged, everything in the page is rolled back and false is returned
            // so the same cursor can be pulled again.
            Log.e(TAG, "applyPullBatch failed", e); false
        } finally { db.endTransaction() }
    }

    // Applies one remote change event to the local tables, branching on the event type,
    // and records it in the sync audit log.
    @Throws(JSONException::class)
    private fun applyRemoteProjection(db: SQLiteDatabase, type: String, payload: JSONObject, operationId: String) {
        // Each branch writes the local rows a remote operation implies; unknown types change no
        // table but still get the audit row below, while an early return inside a branch skips it.
        when (type) {
            "SALE_CREATED" -> {
                // A sale without an id is ignored.
                val saleId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                val createdAt = payload.optString("created_at", utcIsoNow())
                val sale = ContentValues().apply {
                    put("id", saleId)
                    put("bill_no", payload.optString("bill_no", payload.optString("receipt_number", "")))
                    put("customer_id", nullableJsonString(payload, "customer_id"))
                    put("customer_name", payload.optString("customer_name", "Walk-in"))
                    put("total_amount", payload.optDouble("total_amount", 0.0))
                    put("discount", payload.optDouble("discount", payload.optDouble("discount_amount", 0.0)))
                    // Tax falls back to cgst plus sgst: 9 + 9 gives 18.
                    put("tax", payload.optDouble("tax", payload.optDouble("cgst", 0.0) + payload.optDouble("sgst", 0.0)))
                    put("payment_status", payload.optString("payment_status", "PAID"))
                    put("created_at", createdAt)
                    put("sync_status", "SYNCED")
                    put("lifecycle_status", "ACTIVE")
                    put("is_deleted", 0)
                }
                // An existing sale row is left unchanged; the item, payment and credit steps below
                // still run.
                db.insertWithOnConflict("sales", null, sale, SQLiteDatabase.CONFLICT_IGNORE)
                payload.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        // Lines without a product id are skipped.
                        val prodId = item.optString("inventory_id", item.optString("product_id")).takeIf { it.isNotBlank() } ?: continue
                        val qty = item.optDouble("quantity", 1.0)
                        val price = item.optDouble("price", item.optDouble("unit_price_snapshot", 0.0))
                        val prodName = item.optString("product_name", item.optString("name", "Remote Product"))
                        val productExists = db.rawQuery("SELECT 1 FROM cached_products WHERE id = ?", arrayOf(prodId)).use { cursor ->
                            cursor.moveToFirst()
                        }
                        // Unknown products get a placeholder row with stock 0 so the item and
                        // stock change have a product to refer to; selling 2 of it leaves stock at
                        // -2.
                        if (!productExists) {
                            val productValues = ContentValues().apply {
                                put("id", prodId)
                                put("name", prodName)
                                put("sku", item.optString("sku", ""))
                                put("price", price)
                                put("stock", 0.0)
                                put("image", "")
                                put("is_trending", 0)
                                put("category", "")
                                put("buying_price", item.optDouble("purchase_price_snapshot", 0.0))
                                put("revision_version", 1)
                            }
                            db.insertOrThrow("cached_products", null, productValues)
                        }
                        // Lines without an id get "saleId:item:index", so a repeated projection
                        // produces the same id and is ignored.
                        val itemId = item.optString("id").takeIf { it.isNotBlank() } ?: "$saleId:item:$i"
                        val saleItem = ContentValues().apply {
                            put("id", itemId)
                            put("sale_id", saleId)
                            put("product_id", prodId)
                            put("product_name", prodName)
                            put("quantity", qty)
                            put("price", price)
                            put("total", item.optDouble("total", item.optDouble("line_total", price * qty)))
                        }
                        db.insertWithOnConflict("sale_items", null, saleItem, SQLiteDatabase.CONFLICT_IGNORE)
                        // Stock changes by the remote quantity directly in SQL.
                        db.execSQL("UPDATE cached_products SET stock = stock - ? WHERE id = ?", arrayOf(qty, prodId))
                        val movement = ContentValues().apply {
                            // "operationId:index" gives each movement a stable id, so the ignore
                            // insert drops a repeat.
                            put("id", "$operationId:$i")
                            put("product_id", prodId)
                            put("quantity", -qty)
                            put("type", "SALE")
                            put("reference_type", "SALE")
                            put("reference_id", saleId)
                            put("operation_id", operationId)
                            put("created_at", createdAt)
                        }
                        db.insertWithOnConflict("stock_movements", null, movement, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                payload.optJSONArray("payments")?.let { payments ->
                    for (i in 0 until payments.length()) {
                        val payment = payments.getJSONObject(i)
                        // Payments without an id get "saleId:payment:index" for the same reason.
                        val paymentId = payment.optString("id").takeIf { it.isNotBlank() } ?: "$saleId:payment:$i"
                        val paymentValues = ContentValues().apply {
                            put("id", paymentId)
                            put("sale_id", saleId)
                            put("payment_method", payment.optString("payment_method", payment.optString("payment_mode", "CASH")))
                            put("amount", payment.optDouble("amount", 0.0))
                        }
                        db.insertWithOnConflict("sale_payments", null, paymentValues, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                val udharAmount = payload.optDouble("udhar_amount", 0.0)
                val customerId = payload.optString("customer_id")
                // Credit is applied only for a positive udhar amount with a customer.
                if (udharAmount > 0 && customerId.isNotBlank()) {
                    // NaN marks an absent balance_after, since the server's figure is used
                    // whenever present.
                    val balanceAfter = payload.optDouble("balance_after", Double.NaN)
                    val customerExists = db.rawQuery("SELECT 1 FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                        cursor.moveToFirst()
                    }
                    if (!customerExists) {
                        val customer = ContentValues().apply {
                            put("id", customerId)
                            put("full_name", payload.optString("customer_name", "Remote Customer"))
                            put("phone_number", "")
                            // A new placeholder customer starts at balance_after when given,
                            // otherwise at the udhar amount.
                            put("total_due_amount", if (balanceAfter.isNaN()) udharAmount else balanceAfter)
                            put("credit_score", 100)
                            put("is_blocked", 0)
                            put("created_at", createdAt)
                            put("revision_version", 1)
                            put("is_deleted", 0)
                        }
                        db.insertOrThrow("udhar_customers", null, customer)
                    } else if (!balanceAfter.isNaN()) {
                        val balanceValues = ContentValues().apply {
                            put("total_due_amount", balanceAfter)
                            put("last_transaction_date", createdAt)
                        }
                        db.update("udhar_customers", balanceValues, "id = ?", arrayOf(customerId))
                    }
                    val udhar = ContentValues().apply {
                        // Uses the sale id as the credit id, the same rule createSaleAtomically
                        // follows.
                        put("id", saleId)
                        put("customer_id", customerId)
                        put("type", "CREDIT_GIVEN")
                        put("amount", udharAmount)
                        put("description", "Remote POS Udhar sale")
                        put("date", createdAt)
                        put("is_settled", 0)
                        put("server_uuid", saleId)
                        put("revision_version", 1)
                    }
                    db.insertWithOnConflict("udhar_transactions", null, udhar, SQLiteDatabase.CONFLICT_IGNORE)
                    val ledger = ContentValues().apply {
                        // "operationId:ledger" keeps one ledger entry per remote operation.
                        put("id", "$operationId:ledger")
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", udharAmount)
                        put("entry_type", "CREDIT_GIVEN")
                        put("reference_id", saleId)
                        put("operation_id", operationId)
                        put("created_at", createdAt)
                    }
                    db.insertWithOnConflict("ledger_entries", null, ledger, SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
            "SALE_CANCELLED" -> {
                // A cancellation without a sale id is ignored.
                val saleId = payload.optString("sale_id").takeIf { it.isNotBlank() } ?: return
                // The local apply time is stored as the cancel time, not a server time.
                val cancelledAt = utcIsoNow()
                payload.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val productId = item.optString("inventory_id", item.optString("product_id"))
                        val quantity = item.optDouble("quantity", 0.0)
                        // Lines without a product or with no positive quantity are skipped.
                        if (productId.isBlank() || quantity <= 0.0) continue
                        // Restocks by the cancelled quantity.
                        db.execSQL("UPDATE cached_products SET stock = stock + ? WHERE id = ?", arrayOf(quantity, productId))
                        val movement = ContentValues().apply {
                            put("id", "$operationId:$i")
                            put("product_id", productId)
                            put("quantity", quantity)
                            put("type", "CANCELLATION")
                            put("reference_type", "SALE")
                            put("reference_id", saleId)
                            put("operation_id", operationId)
                            put("created_at", cancelledAt)
                        }
                        db.insertWithOnConflict("stock_movements", null, movement, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                val customerId = payload.optString("customer_id")
                val reversal = payload.optDouble("udhar_reversal_amount", 0.0)
                if (customerId.isNotBlank() && reversal > 0.0) {
                    // A missing customer reads as 0 due, and the update below then changes no row.
                    val currentDue = db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
                    }
                    // Due 500 with a reversal of 200 gives 300; a reversal above the due gives 0.
                    val newDue = max(0.0, currentDue - reversal)
                    val customerValues = ContentValues().apply {
                        put("total_due_amount", newDue)
                        put("last_transaction_date", cancelledAt)
                    }
                    db.update("udhar_customers", customerValues, "id = ?", arrayOf(customerId))
                    val udhar = ContentValues().apply {
                        // Same id shape as the local cancel, so the settlement report treats both
                        // alike.
                        put("id", "$saleId:cancel-reversal")
                        put("customer_id", customerId)
                        put("type", "CREDIT_REVERSAL")
                        put("amount", reversal)
                        put("description", "Remote sale cancellation credit reversal")
                        put("date", cancelledAt)
                        put("is_settled", if (newDue <= 0.000001) 1 else 0)
                        put("server_uuid", "$saleId:cancel-reversal")
                        put("revision_version", 1)
                    }
                    db.insertWithOnConflict("udhar_transactions", null, udhar, SQLiteDatabase.CONFLICT_IGNORE)
                    val ledger = ContentValues().apply {
                        put("id", "$operationId:ledger")
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", reversal)
                        put("entry_type", "CREDIT_REVERSAL")
                        put("reference_id", saleId)
                        put("operation_id", operationId)
                        put("created_at", cancelledAt)
                    }
                    db.insertWithOnConflict("ledger_entries", null, ledger, SQLiteDatabase.CONFLICT_IGNORE)
                }
                val sale = ContentValues().apply {
                    put("lifecycle_status", "CANCELLED")
                    put("cancelled_at", cancelledAt)
                    put("is_deleted", 1)
                    put("deleted_at", cancelledAt)
                    put("sync_status", "SYNCED")
                }
                // The sale becomes cancelled, soft-deleted and SYNCED; a sale missing locally is
                // simply not updated.
                db.update("sales", sale, "id = ?", arrayOf(saleId))
            }
            "SALE_RETURNED" -> {
                // A return needs both its own id and the sale id.
                val returnId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                val saleId = payload.optString("sale_id").takeIf { it.isNotBlank() } ?: return
                // The return keeps the server's created_at when given.
                val returnedAt = payload.optString("created_at", utcIsoNow())
                payload.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val productId = item.optString("inventory_id", item.optString("product_id"))
                        val quantity = item.optDouble("quantity", 0.0)
                        if (productId.isBlank() || quantity <= 0.0) continue
                        db.execSQL("UPDATE cached_products SET stock = stock + ? WHERE id = ?", arrayOf(quantity, productId))
                        val movement = ContentValues().apply {
                            put("id", "$operationId:$i")
                            put("product_id", productId)
                            put("quantity", quantity)
                            put("type", "RETURN")
                            put("reference_type", "RETURN")
                            put("reference_id", returnId)
                            put("operation_id", operationId)
                            put("created_at", returnedAt)
                        }
                        db.insertWithOnConflict("stock_movements", null, movement, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                val financialAction = payload.optJSONObject("financial_action")
                var udharReversal = 0.0
                // Adds up the UDHAR_REVERSAL allocations of the stored financial action.
                financialAction?.optJSONArray("allocations")?.let { allocations ->
                    for (i in 0 until allocations.length()) {
                        val allocation = allocations.optJSONObject(i) ?: continue
                        if (allocation.optString("type") == "UDHAR_REVERSAL") {
                            udharReversal += allocation.optDouble("amount", 0.0)
                        }
                    }
                }
                val customerId = payload.optString("customer_id")
                if (udharReversal > 0.0 && customerId.isNotBlank()) {
                    val currentDue = db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
                    }
                    // The server's balance_after wins; otherwise due minus reversal, floored at 0.
                    val updatedDue = payload.optDouble("balance_after", max(0.0, currentDue - udharReversal))
                    val customerValues = ContentValues().apply {
                        put("total_due_amount", updatedDue)
                        put("last_transaction_date", returnedAt)
                    }
                    db.update("udhar_customers", customerValues, "id = ?", arrayOf(customerId))
                    val udhar = ContentValues().apply {
                        // Same id shape as a local return reversal.
                        put("id", "$returnId:udhar-reversal")
                        put("customer_id", customerId)
                        put("type", "CREDIT_REVERSAL")
                        put("amount", udharReversal)
                        put("description", "Remote sale return credit reversal")
                        put("date", returnedAt)
                        put("is_settled", if (updatedDue <= 0.000001) 1 else 0)
                        put("server_uuid", "$returnId:udhar-reversal")
                        put("revision_version", 1)
                    }
                    db.insertWithOnConflict("udhar_transactions", null, udhar, SQLiteDatabase.CONFLICT_IGNORE)
                    val ledger = ContentValues().apply {
                        put("id", "$operationId:ledger")
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", udharReversal)
                        put("entry_type", "CREDIT_REVERSAL")
                        put("reference_id", saleId)
                        put("operation_id", operationId)
                        put("created_at", returnedAt)
                    }
                    db.insertWithOnConflict("ledger_entries", null, ledger, SQLiteDatabase.CONFLICT_IGNORE)
                }
                val returnValues = ContentValues().apply {
                    put("id", returnId)
                    put("sale_id", saleId)
                    put("payload", payload.toString())
                    put("created_at", returnedAt)
                    put("sync_status", "SYNCED")
                }
                // Stored so remote returns count in previouslyReturnedQuantity and the reports.
                db.insertWithOnConflict("sale_returns", null, returnValues, SQLiteDatabase.CONFLICT_IGNORE)
            }
            "CUSTOMER_CREATED" -> {
                // REPLACE overwrites any local row, resetting local limits, notes and flags to
                // their defaults and taking the balance from balance_after or 0.
                val customerId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                db.insertWithOnConflict(
                    "udhar_customers",
                    null,
                    ContentValues().apply {
                        put("id", customerId)
                        put("full_name", payload.optString("name", payload.optString("full_name", "Unknown")))
                        put("phone_number", payload.optString("phone_no", payload.optString("phone_number", "")))
                        put("address", payload.optString("address", ""))
                        put("total_due_amount", payload.optDouble("balance_after", 0.0))
                        put("credit_score", 100)
                        put("is_blocked", 0)
                        put("created_at", payload.optString("created_at", utcIsoNow()))
                        put("revision_version", 1)
                        put("is_deleted", 0)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            "PAYMENT_CREATED" -> {
                // A payment needs both its id and the sale id.
                val paymentId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                val saleId = payload.optString("sale_id").takeIf { it.isNotBlank() } ?: return
                db.insertWithOnConflict(
                    "sale_payments",
                    null,
                    ContentValues().apply {
                        put("id", paymentId)
                        put("sale_id", saleId)
                        put("payment_method", payload.optString("payment_method", payload.optString("payment_mode", "CASH")))
                        put("amount", payload.optDouble("amount", 0.0))
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // Recompute the sale's payment status from all recorded payments
                val saleTotal = db.rawQuery("SELECT total_amount FROM sales WHERE id = ?", arrayOf(saleId)).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
                val paid = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM sale_payments WHERE sale_id = ?", arrayOf(saleId)).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
                // The status is recomputed only for a sale with a positive total, so payments for
                // unknown sales change no sale.
                if (saleTotal > 0) {
                    val newStatus = when {
                        paid + 0.000001 >= saleTotal -> "PAID"
                        else -> "PARTIAL"
                    }
                    db.update("sales", ContentValues().apply { put("payment_status", newStatus) }, "id = ?", arrayOf(saleId))
                }
            }
            "EXPENSE_CREATED" -> {
                // REPLACE overwrites a local expense of the same id and marks it SYNCED and live.
                val expenseId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                db.insertWithOnConflict(
                    "expenses",
                    null,
                    ContentValues().apply {
                        put("id", expenseId)
                        put("category", payload.optString("category", "Other"))
                        put("amount", payload.optDouble("amount", 0.0))
                        put("description", payload.optString("description", ""))
                        put("date", payload.optString("expense_date", payload.optString("date", utcIsoNow())))
                        put("sync_status", "SYNCED")
                        put("is_deleted", 0)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            "EXPENSE_DELETED" -> {
                // Soft-deletes the expense; a missing id changes nothing.
                val expenseId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                db.update(
                    "expenses",
                    ContentValues().apply {
                        put("is_deleted", 1)
                        put("deleted_at", utcIsoNow())
                        put("sync_status", "SYNCED")
                    },
                    "id = ?",
                    arrayOf(expenseId)
                )
            }
            "UDHAR_CREATED", "UDHAR_PAYMENT" -> {
                // Both udhar operation types need a record id and a customer.
                val recordId = payload.optString("id").takeIf { it.isNotBlank() } ?: return
                val customerId = payload.optString("customer_id").takeIf { it.isNotBlank() } ?: return
                // UDHAR_CREATED maps to CREDIT_GIVEN and UDHAR_PAYMENT to PAYMENT_RECEIVED, the
                // types the local command writes.
                val entryType = if (type == "UDHAR_CREATED") "CREDIT_GIVEN" else "PAYMENT_RECEIVED"
                val amount = payload.optDouble("amount", payload.optDouble("total_paid", 0.0))
                val date = payload.optString("date", utcIsoNow())
                val customerExists = db.rawQuery("SELECT 1 FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                    cursor.moveToFirst()
                }
                // Unknown customers get a placeholder whose balance is balance_after, or 0.
                if (!customerExists) {
                    db.insertOrThrow(
                        "udhar_customers",
                        null,
                        ContentValues().apply {
                            put("id", customerId)
                            put("full_name", payload.optString("customer_name", "Remote Customer"))
                            put("phone_number", "")
                            put("total_due_amount", payload.optDouble("balance_after", 0.0))
                            put("credit_score", 100)
                            put("is_blocked", 0)
                            put("created_at", date)
                            put("revision_version", 1)
                            put("is_deleted", 0)
                        }
                    )
                }
                db.insertWithOnConflict(
                    "udhar_transactions",
                    null,
                    ContentValues().apply {
                        put("id", recordId)
                        put("customer_id", customerId)
                        put("type", entryType)
                        put("amount", amount)
                        put("description", payload.optString("description", payload.optString("notes", "")))
                        put("date", date)
                        if (type == "UDHAR_PAYMENT") put("payment_method", payload.optString("payment_method").uppercase(Locale.US))
                        // Settled only when the server reported a balance of at most 0.000001.
                        put("is_settled", if (payload.has("balance_after") && payload.optDouble("balance_after") <= 0.000001) 1 else 0)
                        put("server_uuid", recordId)
                        put("revision_version", 1)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // The amount itself does not change the balance; only a given balance_after is
                // copied in.
                if (payload.has("balance_after")) {
                    db.update(
                        "udhar_customers",
                        ContentValues().apply {
                            put("total_due_amount", payload.optDouble("balance_after"))
                            put("last_transaction_date", date)
                        },
                        "id = ?",
                        arrayOf(customerId)
                    )
                }
                db.insertWithOnConflict(
                    "ledger_entries",
                    null,
                    ContentValues().apply {
                        // The operation id serves as the ledger entry id, so one entry per
                        // operation.
                        put("id", operationId)
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", amount)
                        put("entry_type", entryType)
                        put("reference_id", recordId)
                        put("operation_id", operationId)
                        put("created_at", date)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
            }
        }
        // insertOrThrow makes an audit failure roll back the whole pull page.
        db.insertOrThrow(
            "sync_audit_log",
            null,
            ContentValues().apply {
                put("operation_id", operationId)
                put("operation_type", type)
                put("event_type", "REMOTE_APPLIED")
                put("timestamp", System.currentTimeMillis())
                put("status", "APPLIED")
            }
        )
    }

    /**
     * Old name kept for callers; returns the global change cursor.
     */
    @Deprecated("Use getChangeSequenceWatermark")
    fun getUdharSyncWatermark(): Long = getChangeSequenceWatermark()

    /**
     * Expects yyyy-MM-dd dates for both ends (LocalDate.parse throws otherwise) and builds totals
     * plus a per-day trend for that inclusive range.
     */
    fun getDeviceDashboardStats(dateFrom: String, dateTo: String): String {
        val db = readableDatabase
        // Two-argument MAX works per row, so each sale counts its total minus tax, floored at 0
        // (118 with tax 18 counts as 100), before SUM adds them.
        val totalSales = db.rawQuery("""
            SELECT COALESCE(SUM(MAX(total_amount - COALESCE(tax,0),0)),0), COUNT(id) FROM sales 
            WHERE is_deleted=0 AND lifecycle_status='ACTIVE' AND substr(created_at, 1, 10) BETWEEN ? AND ?
        """.trimIndent(), arrayOf(dateFrom, dateTo)).use {
            if (it.moveToFirst()) Pair(it.getDouble(0), it.getInt(1)) else Pair(0.0, 0)
        }
        // Subtracts each return's stored return_value by the return's own date.
        val totalReturns = db.rawQuery("SELECT payload FROM sale_returns WHERE substr(created_at,1,10) BETWEEN ? AND ?", arrayOf(dateFrom, dateTo)).use { cursor ->
            var returns = 0.0
            while (cursor.moveToNext()) returns += runCatching{JSONObject(cursor.getString(0)).optDouble("return_value",0.0)}.getOrNull()?:0.0
            returns
        }
        // Net sales floor at 0 when returns exceed sales in the range.
        val netSales = (totalSales.first - totalReturns).coerceAtLeast(0.0)
        // Collections are payments of sales created in the range plus udhar payment and deposit
        // rows dated in the range.
        val totalCollections = db.rawQuery("""
            SELECT SUM(amount) FROM sale_payments p
            JOIN sales s ON s.id = p.sale_id
            WHERE substr(s.created_at, 1, 10) BETWEEN ? AND ?
        """.trimIndent(), arrayOf(dateFrom, dateTo)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }.let { pay ->
            db.rawQuery("SELECT SUM(amount) FROM udhar_transactions WHERE type IN ('PAYMENT_RECEIVED_CASH', 'PAYMENT_RECEIVED_UPI', 'PAYMENT_RECEIVED', 'ADVANCE_DEPOSIT') AND substr(date, 1, 10) BETWEEN ? AND ?", arrayOf(dateFrom, dateTo)).use {
                if (it.moveToFirst()) pay + it.getDouble(0) else pay
            }
        }
        // Totals only positive balances; customers at 0 or below are left out.
        val totalUdharRaw = db.rawQuery("SELECT SUM(total_due_amount) FROM udhar_customers WHERE total_due_amount > 0", null).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
        val totalUdhar = Math.abs(totalUdharRaw)
        // Uses a fixed threshold of 10; getLowStockCount takes one as a parameter.
        val lowStockItems = db.rawQuery("SELECT COUNT(*) FROM cached_products WHERE stock < 10", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val salesByDate = mutableMapOf<String, Double>()
        // Per-day net sales computed the same way as the total above.
        db.rawQuery("""
            SELECT substr(created_at,1,10) AS dt, COALESCE(SUM(MAX(total_amount - COALESCE(tax,0),0)),0) FROM sales
            WHERE is_deleted=0 AND lifecycle_status='ACTIVE'
            AND substr(created_at,1,10) BETWEEN ? AND ? GROUP BY dt ORDER BY dt ASC
        """.trimIndent(), arrayOf(dateFrom, dateTo)).use { while (it.moveToNext()) salesByDate[it.getString(0)] = it.getDouble(1) }
        // A return on a day is taken off that day's sales, floored at 0, so a return on a day
        // without sales shows 0.
        db.rawQuery("SELECT substr(created_at,1,10) AS dt,payload FROM sale_returns WHERE substr(created_at,1,10) BETWEEN ? AND ? ORDER BY created_at", arrayOf(dateFrom, dateTo)).use { cursor ->
            while (cursor.moveToNext()) { val dt = cursor.getString(0); val amt = runCatching{JSONObject(cursor.getString(1)).optDouble("return_value",0.0)}.getOrNull()?:0.0; salesByDate[dt] = ((salesByDate[dt] ?: 0.0) - amt).coerceAtLeast(0.0) }
        }
        // Walks every calendar day from start to end inclusive, so a three-day range gives three
        // labels, with 0 for days without sales.
        val labels = JSONArray(); val data = JSONArray(); var day = LocalDate.parse(dateFrom); val end = LocalDate.parse(dateTo)
        while (!day.isAfter(end)) { val dt = day.toString(); labels.put(dt); data.put(salesByDate[dt] ?: 0.0); day = day.plusDays(1) }
        return JSONObject().apply { put("success",true); put("stats", JSONObject().apply { put("dailySales",netSales); put("collections",totalCollections); put("dailyOrders",totalSales.second); put("totalUnpaid",totalUdhar); put("lowStockItems",lowStockItems) }); put("trend", JSONObject().apply { put("labels",labels); put("salesData",data) }) }.toString()
    }

    /**
     * Reports row counts of three tables and the first product row as text, or ERROR with the
     * message.
     */
    fun verifyDatabaseIntegrity(): String {
        val db = readableDatabase
        val obj = JSONObject()
        
        try {
            // 1. Table Counts
            val productCount = db.rawQuery("SELECT COUNT(*) FROM cached_products", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            val outboxCount = db.rawQuery("SELECT COUNT(*) FROM sale_outbox", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            val cacheCount = db.rawQuery("SELECT COUNT(*) FROM cache_store", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            
            obj.put("table_counts", JSONObject().apply {
                put("cached_products", productCount)
                put("sale_outbox", outboxCount)
                put("cache_store", cacheCount)
            })
            
            // 2. Sample Product Dump
            db.rawQuery("SELECT * FROM cached_products LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    val sampleProduct = JSONObject()
                    val colCount = cursor.columnCount
                    for (i in 0 until colCount) {
                        sampleProduct.put(cursor.getColumnName(i), cursor.getString(i))
                    }
                    obj.put("sample_product", sampleProduct)
                } else {
                    obj.put("sample_product", "NO_DATA")
                }
            }
            obj.put("status", "SUCCESS")
        } catch (e: Exception) {
            obj.put("status", "ERROR")
            obj.put("error_message", e.message)
        }
        return obj.toString()
    }

    /**
     * Counts products with stock below the threshold: 5 counts for threshold 10, exactly 10 does
     * not.
     */
    fun getLowStockCount(threshold: Int): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM cached_products WHERE stock < ?", arrayOf(threshold.toString())).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Strictly greater: a customer owing exactly the threshold is not counted.
     */
    fun getHighUdharCount(threshold: Double): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM udhar_customers WHERE total_due_amount > ?", arrayOf(threshold.toString())).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /**
     * Live customers, highest balance first.
     */
    fun getUdharCustomerList(): String {
        val db = readableDatabase
        val arr = JSONArray()
        // Columns are read by position, so they are named in the order of the fields below (a fresh
        // install's table has other columns between them).
        db.rawQuery("SELECT id, full_name, phone_number, address, total_due_amount, credit_score, is_blocked, last_transaction_date, created_at FROM udhar_customers WHERE is_deleted = 0 ORDER BY total_due_amount DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val obj = JSONObject()
                obj.put("id", cursor.getString(0))
                obj.put("full_name", cursor.getString(1))
                obj.put("phone_number", cursor.getString(2))
                obj.put("address", cursor.getString(3))
                obj.put("total_due_amount", cursor.getDouble(4))
                obj.put("credit_score", cursor.getInt(5))
                obj.put("is_blocked", cursor.getInt(6))
                obj.put("last_transaction_date", cursor.getString(7))
                obj.put("created_at", cursor.getString(8))
                arr.put(obj)
            }
        }
        return JSONObject().put("customers", arr).toString()
    }

    /**
     * Returns the customer profile, or JSON null when missing or deleted, together with all their
     * udhar transactions newest first.
     */
    fun getCustomerTransactions(customerId: String): String {
        val db = readableDatabase
        val arr = JSONArray()
        var customer: JSONObject? = null

        // Fetch customer profile
        db.rawQuery("SELECT id,full_name,phone_number,address,total_due_amount FROM udhar_customers WHERE id=? AND is_deleted=0", arrayOf(customerId)).use { cursor ->
            if (cursor.moveToFirst()) {
                customer = JSONObject().apply {
                    put("id", cursor.getString(0))
                    put("name", cursor.getString(1))
                    put("full_name", cursor.getString(1))
                    put("phone_no", cursor.getString(2))
                    put("phone_number", cursor.getString(2))
                    put("address", cursor.getString(3) ?: "")
                    put("total_due_amount", cursor.getDouble(4))
                }
            }
        }

        // Transactions are listed even when the customer itself was not found.
        db.rawQuery("SELECT id,customer_id,type,amount,description,date,is_settled,server_uuid FROM udhar_transactions WHERE customer_id=? ORDER BY date DESC", arrayOf(customerId)).use { cursor ->
            while (cursor.moveToNext()) {
                arr.put(JSONObject().apply {
                    put("id", cursor.getString(0))
                    put("customer_id", cursor.getString(1))
                    put("type", cursor.getString(2))
                    put("txn_type", cursor.getString(2))
                    put("amount", cursor.getDouble(3))
                    put("description", cursor.getString(4) ?: "")
                    put("notes", cursor.getString(4) ?: "")
                    put("date", cursor.getString(5))
                    put("created_at", cursor.getString(5))
                    // These three fields are always JSON null, as no local column holds them.
                    put("balance_after_txn", JSONObject.NULL)
                    put("receipt_number", JSONObject.NULL)
                    put("invoice_id", JSONObject.NULL)
                    put("is_settled", cursor.getInt(6))
                    put("server_uuid", cursor.getString(7))
                })
            }
        }
        return JSONObject().put("customer", customer ?: JSONObject.NULL).put("transactions", arr).put("source","sqlite").toString()
    }
    /**
     * Sums deposits minus uses, floored at 0: deposits of 500 and a use of 200 leave 300.
     */
    fun getCustomerAdvanceBalance(customerId: String): String {
        val db = readableDatabase
        val rows = JSONArray(); var advance = 0.0
        // Reads SELECT * by position; columns 0 to 5 are id, customer_id, type, amount,
        // description and date in both the fresh and the migrated table.
        db.rawQuery("SELECT * FROM udhar_transactions WHERE customer_id = ? AND type IN ('ADVANCE_DEPOSIT', 'ADVANCE_USE') ORDER BY date DESC", arrayOf(customerId)).use { c ->
            while (c.moveToNext()) {
                val txnType = c.getString(2); val amt = c.getDouble(3)
                if (txnType == "ADVANCE_DEPOSIT") advance += amt else if (txnType == "ADVANCE_USE") advance -= amt
                val o = JSONObject()
                o.put("id", c.getString(0))
                o.put("customer_id", c.getString(1))
                o.put("type", if (txnType=="ADVANCE_USE") "advance-use" else "advance")
                o.put("transaction_type", if (txnType=="ADVANCE_USE") "APPLIED_TO_INVOICE" else "DEPOSIT")
                o.put("amount", amt)
                o.put("description", c.getString(4))
                o.put("created_at", c.getString(5))
                o.put("notes", c.getString(4))
                rows.put(o)
            }
        }
        return JSONObject().apply {
            put("available_balance", advance.coerceAtLeast(0.0))
            put("transactions", rows)
        }.toString()
    }

    // The local calendar day of an ISO-8601 timestamp column, as an SQL expression.
    private fun businessDay(column: String) = "date($column,'localtime')"

    // Builds the device settlement report for one business day: it reads the register
    // session, sales, payments, udhar entries, expenses, returns, cancellations and cash
    // movements, and returns them as a JSON document.
    @Throws(JSONException::class)
    fun getDeviceSettlementReport(date: String): String {
            // Sales, returns, expenses and udhar rows match the date by their local day; register
            // sessions and cash movements match on the stored business_date instead.
            val db = readableDatabase
            var opening = 0.0
            var status = "NONE"
            var sessionId: String? = null
            // Takes the latest-opened session for the date.
            db.rawQuery(
                "SELECT session_id,opening_cash,status FROM register_sessions WHERE business_date=? ORDER BY opened_at DESC LIMIT 1",
                arrayOf(date)
            ).use { c ->
                if (c.moveToFirst()) {
                    sessionId = c.getString(0)
                    // Hundredths become rupees: 150050 becomes 1500.5.
                    opening = c.getLong(1) / 100.0
                    status = c.getString(2) ?: "UNKNOWN"
                }
            }

            val salesById = LinkedHashMap<String, JSONObject>()
            // Only sales this device created (those with a SALE_CREATED outbox row) are included,
            // so imported and remote sales stay out of the report.
            db.rawQuery(
                "SELECT s.id,s.bill_no,s.total_amount,s.payment_status,s.created_at,s.customer_name,c.phone_number,s.sync_status " +
                    "FROM sales s LEFT JOIN udhar_customers c ON s.customer_id=c.id " +
                    "WHERE s.is_deleted=0 AND ${businessDay("s.created_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CREATED:' || s.id)",
                arrayOf(date)
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    salesById[id] = JSONObject().apply {
                        put("id", id)
                        put("bill_no", c.getString(1))
                        put("grossAmount", c.getDouble(2))
                        put("payment_status", c.getString(3) ?: "UNPAID")
                        put("time", c.getString(4))
                        put("customer_name", c.getString(5) ?: "")
                        put("customer_phone", c.getString(6) ?: "")
                        put("sync_status", c.getString(7) ?: "LOCAL_PENDING")
                        // accountedAmount collects how much of the sale its payments cover.
                        put("accountedAmount", 0.0)
                    }
                }
            }

            val txns = JSONArray()
            var cashSales = 0.0; var upiSales = 0.0; var unresolved = 0.0
            var cashUdharCollections = 0.0; var upiUdharCollections = 0.0
            var udharGiven = 0.0; var udharReversals = 0.0; var cashReturns = 0.0; var digitalReturns = 0.0
            var expenses = 0.0; var unresolvedExpenses = 0.0; var cashIn = 0.0; var cashOut = 0.0
            var returnCount = 0; var cancelledSales = 0; var txCount = 0

            // Payments of those sales, except ones that have their own PAYMENT_CREATED row; those
            // are reported by the next query as later collections.
            db.rawQuery("SELECT p.sale_id,p.payment_method,p.amount FROM sale_payments p JOIN sales s ON s.id=p.sale_id WHERE s.is_deleted=0 AND ${businessDay("s.created_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CREATED:' || s.id) AND NOT EXISTS (SELECT 1 FROM sale_outbox later WHERE later.operation_id='PAYMENT_CREATED:' || p.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val method = (c.getString(1) ?: "UNRESOLVED").uppercase(Locale.US)
                    val amount = c.getDouble(2)
                    // A payment whose sale is not in the map is skipped.
                    val sale = salesById[id] ?: continue
                    sale.put("accountedAmount", sale.optDouble("accountedAmount", 0.0) + amount)
                    when (method) {
                        "CASH" -> cashSales += amount
                        "UPI", "CARD", "BANK", "BANK_TRANSFER", "DIGITAL" -> upiSales += amount
                        else -> unresolved += amount
                    }
                    txns.put(JSONObject().apply {
                        put("id", id); put("type", "SALE"); put("bill_no", sale.optString("bill_no"))
                        put("amount", amount); put("method", method); put("time", sale.optString("time"))
                        put("customer_name", sale.optString("customer_name"))
                        put("customer_phone", sale.optString("customer_phone"))
                        put("sync_status", sale.optString("sync_status"))
                        put("grossAmount", sale.optDouble("grossAmount"))
                        put("accountedAmount", amount)
                        put("unresolvedAmount", if (method == "UNRESOLVED") amount else 0.0)
                    })
                    txCount++
                }
            }

            // Later payments are dated by their outbox creation time, converted from milliseconds
            // to the local day, and counted as udhar collections.
            db.rawQuery("SELECT p.id,p.sale_id,p.payment_method,p.amount,s.bill_no,s.customer_name,c.phone_number,o.created_at,o.sync_status FROM sale_payments p JOIN sale_outbox o ON o.operation_id='PAYMENT_CREATED:' || p.id LEFT JOIN sales s ON s.id=p.sale_id LEFT JOIN udhar_customers c ON c.id=s.customer_id WHERE date(o.created_at/1000,'unixepoch','localtime')=?", arrayOf(date)).use { c ->
                val utcTime = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                while (c.moveToNext()) {
                    val method = (c.getString(2) ?: "UNRESOLVED").uppercase(Locale.US)
                    val amount = c.getDouble(3)
                    when (method) { "CASH" -> cashUdharCollections += amount; "UPI","CARD","BANK","BANK_TRANSFER","DIGITAL" -> upiUdharCollections += amount; else -> unresolved += amount }
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0)); put("sale_id", c.getString(1)); put("type", "UDHAR_COLLECTION")
                        put("bill_no", c.getString(4) ?: c.getString(1)); put("amount", amount); put("method", method)
                        put("time", utcTime.format(Date(c.getLong(7)))); put("customer_name", c.getString(5) ?: "")
                        put("customer_phone", c.getString(6) ?: ""); put("sync_status", c.getString(8) ?: "LOCAL_PENDING")
                        put("grossAmount", amount)
                        put("accountedAmount", if (method == "UNRESOLVED") 0.0 else amount)
                        put("unresolvedAmount", if (method == "UNRESOLVED") amount else 0.0)
                    })
                    txCount++
                }
            }

            // Credit recorded in the udhar ledger for a sale, keyed by sale id
            val creditGivenBySale = LinkedHashMap<String, Double>()
            // Sale credit from the udhar table keyed by sale id, for all dates; only sales created
            // here are considered.
            db.rawQuery("SELECT t.id,t.amount FROM udhar_transactions t WHERE t.type='CREDIT_GIVEN' AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CREATED:' || t.id)", null).use { c ->
                while (c.moveToNext()) {
                    creditGivenBySale[c.getString(0)] = c.getDouble(1)
                }
            }

            for ((id, sale) in salesById) {
                val saleStatus = sale.optString("payment_status").uppercase(Locale.US)
                val gross = sale.optDouble("grossAmount")
                val accounted = sale.optDouble("accountedAmount")
                // The ledger credit wins; without it, an UNPAID or PARTIAL sale owes gross minus
                // payments: 1000 with 600 paid gives 400.
                val outstanding = creditGivenBySale[id] ?: if (saleStatus == "UNPAID" || saleStatus == "PARTIAL") {
                    (gross - accounted).coerceAtLeast(0.0)
                } else 0.0
                // Amounts of a cent or less are ignored.
                if (outstanding > 0.01) {
                    udharGiven += outstanding
                    txns.put(JSONObject().apply {
                        put("id", id); put("type", "UDHAR_GIVEN"); put("bill_no", sale.optString("bill_no"))
                        put("amount", outstanding); put("method", "CREDIT"); put("time", sale.optString("time"))
                        put("customer_name", sale.optString("customer_name")); put("customer_phone", sale.optString("customer_phone"))
                        put("sync_status", sale.optString("sync_status"))
                    })
                    txCount++
                }
                // A PAID or COMPLETED sale whose payments fall short is reported as unresolved:
                // 500 paid with 450 recorded gives 50.
                if (outstanding <= 0.01 && (saleStatus == "PAID" || saleStatus == "COMPLETED")) {
                    val missing = gross - accounted
                    if (missing > 0.01) {
                        unresolved += missing; txns.put(JSONObject().apply {
                            put("id", id); put("type", "SALE_UNRESOLVED"); put("bill_no", sale.optString("bill_no"))
                            put("amount", missing); put("method", "UNRESOLVED"); put("time", sale.optString("time"))
                            put("customer_name", sale.optString("customer_name")); put("customer_phone", sale.optString("customer_phone"))
                            put("sync_status", sale.optString("sync_status")); put("unresolvedAmount", missing)
                        }); txCount++
                    }
                }
            }

            // Manual credits: UDHAR_CREATED rows whose id is not a sale id.
            db.rawQuery("SELECT t.id,t.amount,t.date,t.description,c.full_name,c.phone_number,(SELECT o.sync_status FROM sale_outbox o WHERE o.operation_id='UDHAR_CREATED:' || t.id ORDER BY o.id DESC LIMIT 1) FROM udhar_transactions t LEFT JOIN udhar_customers c ON t.customer_id=c.id WHERE ${businessDay("t.date")}=? AND t.type='CREDIT_GIVEN' AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='UDHAR_CREATED:' || t.id) AND NOT EXISTS (SELECT 1 FROM sales s WHERE s.id=t.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val amount = c.getDouble(1)
                    udharGiven += amount
                    txns.put(JSONObject().apply {
                        put("id", id); put("reference_no", id); put("type", "UDHAR_GIVEN")
                        put("amount", amount); put("method", "CREDIT"); put("time", c.getString(2))
                        put("description", c.getString(3) ?: "Manual Udhar")
                        put("customer_name", c.getString(4) ?: ""); put("customer_phone", c.getString(5) ?: "")
                        put("sync_status", c.getString(6))
                    })
                    txCount++
                }
            }

            // Collections, deposits and reversals created here: udhar payments, and reversals
            // whose id, with its suffix removed, names a local cancel or return.
            db.rawQuery("SELECT t.id,t.type,t.amount,t.date,c.full_name,c.phone_number,COALESCE((SELECT o.sync_status FROM sale_outbox o WHERE o.operation_id='UDHAR_PAYMENT:' || t.id ORDER BY o.id DESC LIMIT 1),'LOCAL_PENDING'),t.payment_method,(SELECT o.payload FROM sale_outbox o WHERE o.operation_id='UDHAR_PAYMENT:' || t.id ORDER BY o.id DESC LIMIT 1) FROM udhar_transactions t LEFT JOIN udhar_customers c ON t.customer_id=c.id WHERE ${businessDay("t.date")}=? AND t.type IN ('PAYMENT_RECEIVED_CASH','PAYMENT_RECEIVED_UPI','PAYMENT_RECEIVED','ADVANCE_DEPOSIT','CREDIT_REVERSAL') AND (EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='UDHAR_PAYMENT:' || t.id) OR EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CANCELLED:' || substr(t.id,1,length(t.id)-length(':cancel-reversal')) AND t.id LIKE '%:cancel-reversal') OR EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_RETURNED:' || substr(t.id,1,length(t.id)-length(':udhar-reversal')) AND t.id LIKE '%:udhar-reversal'))", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val type = c.getString(1)
                    val amount = c.getDouble(2)
                    // Falls back to the payment method stored in the outbox payload
                    val payloadMethod = runCatching {
                        JSONObject(c.getString(8) ?: "{}").optJSONObject("payload")?.optString("payment_method") ?: ""
                    }.getOrDefault("")
                    val rawMethod = (c.getString(7)?.takeUnless { it.isBlank() } ?: payloadMethod).uppercase(Locale.US)
                    // ONLINE counts as UPI, reversals as CREDIT, and unknown methods as
                    // UNRESOLVED.
                    val method = when (type) {
                        "PAYMENT_RECEIVED_CASH" -> "CASH"
                        "PAYMENT_RECEIVED_UPI" -> "UPI"
                        "CREDIT_REVERSAL" -> "CREDIT"
                        else -> when (rawMethod) {
                            "ONLINE" -> "UPI"
                            "UPI", "CARD", "BANK", "BANK_TRANSFER", "DIGITAL" -> rawMethod
                            "CASH" -> "CASH"
                            else -> "UNRESOLVED"
                        }
                    }
                    val kind = when (type) {
                        "ADVANCE_DEPOSIT" -> "ADVANCE_DEPOSIT"
                        "CREDIT_REVERSAL" -> "UDHAR_REVERSAL"
                        else -> "UDHAR_COLLECTION"
                    }
                    // CREDIT amounts go to reversals, not to cash or digital totals.
                    when (method) {
                        "CASH" -> cashUdharCollections += amount
                        "UPI", "CARD", "BANK", "BANK_TRANSFER", "DIGITAL" -> upiUdharCollections += amount
                        "CREDIT" -> udharReversals += amount
                        else -> unresolved += amount
                    }
                    txns.put(JSONObject().apply {
                        put("id", id); put("reference_no", id); put("type", kind)
                        put("amount", amount); put("method", method); put("time", c.getString(3))
                        put("customer_name", c.getString(4) ?: ""); put("customer_phone", c.getString(5) ?: "")
                        put("sync_status", c.getString(6))
                        put("grossAmount", amount)
                        put("accountedAmount", if (method == "UNRESOLVED") 0.0 else amount)
                        put("unresolvedAmount", if (method == "UNRESOLVED") amount else 0.0)
                    })
                    txCount++
                }
            }

            // Expenses created here and not deleted; each adds to the total, to the unresolved
            // expense amount and to the overall unresolved amount.
            db.rawQuery("SELECT e.id,e.amount,e.description,e.date,e.sync_status,e.category FROM expenses e WHERE e.is_deleted=0 AND ${businessDay("e.date")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='EXPENSE_CREATED:' || e.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val amount = c.getDouble(1)
                    expenses += amount
                    unresolvedExpenses += amount
                    unresolved += amount
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0)); put("type", "EXPENSE"); put("amount", amount)
                        put("method", "UNRESOLVED"); put("time", c.getString(3))
                        put("description", c.getString(2) ?: "")
                        put("category", c.getString(5) ?: "Other")
                        put("sync_status", c.getString(4) ?: "LOCAL_PENDING")
                        put("unresolvedAmount", amount)
                    })
                    txCount++
                }
            }

            db.rawQuery("SELECT r.id,r.sale_id,r.payload,r.created_at,r.sync_status,s.bill_no,s.customer_name FROM sale_returns r LEFT JOIN sales s ON s.id=r.sale_id WHERE ${businessDay("r.created_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_RETURNED:' || r.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val returnId = c.getString(0)
                    val saleId = c.getString(1)
                    // A payload that fails to parse is treated as empty, giving a no-refund row.
                    val payload = runCatching { JSONObject(c.getString(2)) }.getOrDefault(JSONObject())
                    val time = c.getString(3)
                    val syncStatus = c.getString(4) ?: "LOCAL_PENDING"
                    val billNo = c.getString(5) ?: saleId
                    val customerName = c.getString(6) ?: ""
                    val allocations = payload.optJSONObject("financial_action")?.optJSONArray("allocations") ?: JSONArray()
                    // A return without allocations is listed with amount 0 and its return value.
                    if (allocations.length() == 0) {
                        txns.put(JSONObject().apply {
                            put("id", returnId); put("type", "RETURN_NO_REFUND"); put("bill_no", billNo)
                            put("amount", 0.0); put("method", "NONE"); put("time", time)
                            put("customer_name", customerName); put("sync_status", syncStatus)
                            put("return_value", payload.optDouble("return_value", 0.0))
                        })
                        txCount++
                        continue
                    }
                    for (index in 0 until allocations.length()) {
                        val allocation = allocations.optJSONObject(index) ?: continue
                        val allocationType = allocation.optString("type").uppercase(Locale.US)
                        val amount = allocation.optDouble("amount", 0.0)
                        if (allocationType == "REFUND") {
                            val method = allocation.optString("method", "OTHER").uppercase(Locale.US)
                            // Any refund method other than CASH counts as digital.
                            if (method == "CASH") cashReturns += amount else digitalReturns += amount
                            txns.put(JSONObject().apply {
                                put("id", returnId); put("type", "RETURN_REFUND"); put("bill_no", billNo)
                                put("amount", amount); put("method", method); put("time", time)
                                put("customer_name", customerName); put("sync_status", syncStatus)
                            })
                            txCount++
                            returnCount++
                        } else if (allocationType == "UDHAR_REVERSAL") {
                            // Reversal allocations count as return events but add no refund row,
                            // so a SPLIT with one refund and one reversal counts 2 events.
                            returnCount++
                        }
                    }
                }
            }

            // Cancellations are listed by cancel date with amount 0, so they do not enter the
            // money totals.
            db.rawQuery("SELECT s.id,s.bill_no,s.total_amount,s.cancelled_at,s.customer_name,s.sync_status FROM sales s WHERE s.lifecycle_status='CANCELLED' AND s.cancelled_at IS NOT NULL AND ${businessDay("s.cancelled_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CANCELLED:' || s.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0)); put("type", "SALE_CANCELLED"); put("bill_no", c.getString(1))
                        put("amount", 0.0); put("grossAmount", c.getDouble(2)); put("method", "NONE")
                        put("time", c.getString(3)); put("customer_name", c.getString(4) ?: "")
                        put("sync_status", c.getString(5) ?: "LOCAL_PENDING")
                    })
                    txCount++
                    cancelledSales++
                }
            }

            db.rawQuery("SELECT m.movement_id,m.type,m.direction,m.amount,m.reason,m.created_at,m.sync_status FROM cash_movements m JOIN register_sessions rs ON rs.session_id=m.session_id WHERE rs.business_date=?", arrayOf(date)).use { c ->
                val utcTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                while (c.moveToNext()) {
                    // Movements are stored in hundredths and shown in rupees.
                    val amount = c.getLong(3) / 100.0
                    val direction = (c.getString(2) ?: "OUT").uppercase(Locale.US)
                    if (direction == "IN") cashIn += amount else cashOut += amount
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0))
                        put("type", if (direction == "IN") "CASH_MOVEMENT_IN" else "CASH_MOVEMENT_OUT")
                        put("movement_type", c.getString(1)); put("amount", amount); put("method", "CASH")
                        put("description", c.getString(4) ?: "")
                        put("time", utcTime.format(Date(c.getLong(5))))
                        put("sync_status", c.getString(6) ?: "PENDING")
                    })
                    txCount++
                }
            }

            // Expense payment method is not stored locally, so no expense counts as cash
            val cashExpenses = 0.0
            // Sales net of refunds; udhar, collections and unresolved amounts are not in it.
            val totalSales = cashSales + upiSales - cashReturns - digitalReturns
            // Opening 1000 + cash sales 5000 + cash collections 500 + movement in 200 − cash
            // refunds 300 − movement out 100 = 6300.
            val netCashInDrawer = opening + cashSales + cashUdharCollections + cashIn - cashReturns - cashExpenses - cashOut

            val report = JSONObject()
            report.put("success", true)
            report.put("date", date)
            // A fixed device label; the report covers only this database.
            report.put("deviceId", "LOCAL-DEVICE")
            report.put("scope", "DEVICE_ONLY")
            report.put("register", JSONObject().apply {
                put("session_id", sessionId ?: JSONObject.NULL)
                put("status", status)
                put("opening_cash", opening)
            })
            report.put("summary", JSONObject().apply {
                put("openingCash", opening)
                put("cashSales", cashSales)
                put("upiSales", upiSales)
                put("cashUdharCollections", cashUdharCollections)
                put("upiUdharCollections", upiUdharCollections)
                put("udharGiven", udharGiven)
                put("udharReversals", udharReversals)
                put("cashRefunds", cashReturns)
                put("digitalRefunds", digitalReturns)
                put("cashExpenses", cashExpenses)
                put("totalExpenses", expenses)
                put("unresolvedExpenseAmount", unresolvedExpenses)
                put("movementIn", cashIn)
                put("movementOut", cashOut)
                put("cancellations", cancelledSales)
                put("returnEvents", returnCount)
                put("unresolvedAmount", unresolved)
                put("totalSales", totalSales)
                put("netCashInDrawer", netCashInDrawer)
                put("transactionCount", txCount)
            })
            report.put("transactions", txns)
            report.put(
                "limitations",
                JSONArray()
                    .put("Expense payment method is not modeled locally; expense cash impact is unresolved until captured explicitly.")
                    .put("Legacy sale payments do not have an independent timestamp; they are shown at sale time.")
            )
            return report.toString()
        }

    /**
     * Adds pending outbox rows to udhar transactions without a server_id; an error is logged and
     * the count reached so far is returned.
     */
    fun getPendingSyncCount(): Int {
        var count = 0
        try {
            val outboxCursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('PENDING', 'LOCAL_PENDING', 'RETRY_PENDING')", null)
            outboxCursor.use {
                if (it.moveToFirst()) {
                    count += it.getInt(0)
                }
            }

            val udharCursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM udhar_transactions WHERE server_id IS NULL", null)
            udharCursor.use {
                if (it.moveToFirst()) {
                    count += it.getInt(0)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting pending sync count", e)
        }
        return count
    }

    /**
     * Returns database health and outbox counters; the database part uses the cached result of a
     * background quick check.
     */
    @kotlin.jvm.Throws(org.json.JSONException::class)
    fun getSyncMetrics(): JSONObject {
        val result = JSONObject()
        val dbSection = JSONObject()
        val syncSection = JSONObject()

        try {
            val now = System.currentTimeMillis()
            // Starts a new check when none has run or the last is over 15 minutes (900000 ms) old;
            // this call reports the previous cached value and the new result shows on later calls.
            if (cachedDbStatus == "UNKNOWN" || (now - cachedDbCheckTime) > 15 * 60 * 1000) {
                Thread {
                    try {
                        readableDatabase.rawQuery("PRAGMA quick_check", null).use { cursor ->
                            if (cursor.moveToFirst()) {
                                val res = cursor.getString(0)
                                cachedDbStatus = if ("ok".equals(res, ignoreCase = true)) "HEALTHY" else "CORRUPTED"
                            }
                        }
                        cachedDbCheckTime = System.currentTimeMillis()
                    } catch (e: Exception) {
                        cachedDbStatus = "UNKNOWN"
                    }
                }.start()
            }
            dbSection.put("status", cachedDbStatus)
            // NONE when the status is still UNKNOWN, QUICK_CHECK otherwise.
            dbSection.put("checkType", if (cachedDbStatus == "UNKNOWN") "NONE" else "QUICK_CHECK")
            val checkedAt = cachedDbCheckTime
            dbSection.put("lastCheckedAt", if (checkedAt > 0) checkedAt else JSONObject.NULL)
            dbSection.put("details", JSONObject.NULL)

            var waiting = 0
            var retrying = 0
            var failed = 0
            var deadLetter = 0
            var oldestPending = 0L

            readableDatabase.rawQuery(
                "SELECT attempts, sync_status, created_at FROM sale_outbox WHERE sync_status IN ('PENDING','LOCAL_PENDING','RETRY_PENDING','SYNCING','CONFLICT','REJECTED','DEAD_LETTER')",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val attempts = cursor.getInt(0)
                    val status = cursor.getString(1)
                    val createdAt = cursor.getLong(2)
                    // Terminal statuses are counted first; then a row counts as retrying if
                    // RETRY_PENDING, SYNCING or already attempted, so LOCAL_PENDING with 2
                    // attempts is retrying, not waiting.
                    when {
                        status in setOf("CONFLICT", "REJECTED", "DEAD_LETTER") -> {
                            failed++
                            if (status == "DEAD_LETTER") {
                                deadLetter++
                            }
                        }
                        status in setOf("RETRY_PENDING", "SYNCING") || attempts > 0 -> {
                            retrying++
                            if (oldestPending == 0L || createdAt < oldestPending) oldestPending = createdAt
                        }
                        status in setOf("PENDING", "LOCAL_PENDING") -> {
                            waiting++
                            if (oldestPending == 0L || createdAt < oldestPending) oldestPending = createdAt
                        }
                    }
                }
            }

            syncSection.put("waiting", waiting)
            syncSection.put("retrying", retrying)
            syncSection.put("failed", failed)
            syncSection.put("deadLetter", deadLetter)
            syncSection.put("oldestPendingAt", if (oldestPending > 0) oldestPending else JSONObject.NULL)

            // Newest audit time of any kind, then of acknowledgements, successful pulls and failed
            // pulls; 0 means none and is reported as null.
            val lastAttempt = latestAuditTimestamp()
            val lastPush = latestAuditTimestamp("status = 'ACKNOWLEDGED'")
            val lastPull = latestAuditTimestamp("event_type = 'PULL_OK'")
            // The later of the last acknowledgement and the last successful pull.
            val lastSuccess = maxOf(lastPush, lastPull)
            val lastFailure = latestAuditTimestamp("event_type = 'PULL_FAILED'")
            // The details text of the newest failed pull.
            val lastError = if (lastFailure > 0) {
                readableDatabase.rawQuery("SELECT details FROM sync_audit_log WHERE event_type = 'PULL_FAILED' ORDER BY timestamp DESC LIMIT 1", null).use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                }
            } else {
                null
            }

            syncSection.put("lastAttemptAt", if (lastAttempt > 0) lastAttempt else JSONObject.NULL)
            syncSection.put("lastSuccessAt", if (lastSuccess > 0) lastSuccess else JSONObject.NULL)
            syncSection.put("lastPushAckAt", if (lastPush > 0) lastPush else JSONObject.NULL)
            syncSection.put("lastPullAt", if (lastPull > 0) lastPull else JSONObject.NULL)
            syncSection.put("lastFailureAt", if (lastFailure > 0) lastFailure else JSONObject.NULL)
            syncSection.put("lastError", lastError ?: JSONObject.NULL)
        } catch (e: Exception) {
            // On error the sections keep whatever was filled so far and are still returned.
            Log.e(TAG, "Error getting sync metrics", e)
        }

        result.put("database", dbSection)
        result.put("sync", syncSection)
        return result
    }

    /**
     * The where text is appended as given; callers pass fixed conditions.
     */
    private fun latestAuditTimestamp(where: String? = null): Long {
        val clause = if (where == null) "" else " WHERE $where"
        return readableDatabase.rawQuery("SELECT timestamp FROM sync_audit_log$clause ORDER BY timestamp DESC LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    fun runFullIntegrityCheck(callback: (String) -> Unit) {
        if (isFullCheckRunning) return

        isFullCheckRunning = true
        Thread {
            try {
                readableDatabase.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Only the first result row is read: "ok", or the first problem reported.
                        val res = cursor.getString(0)
                        cachedDbStatus = if ("ok".equals(res, ignoreCase = true)) "HEALTHY" else "CORRUPTED"
                    }
                }
                cachedDbCheckTime = System.currentTimeMillis()
                callback(cachedDbStatus)
            } catch (e: Exception) {
                cachedDbStatus = "UNKNOWN"
                callback("UNKNOWN")
            } finally {
                isFullCheckRunning = false
            }
        }.start()
    }

    // Converts a decimal amount string to paise; blank or unparsable input gives 0.
    private fun toPaise(amount: String?): Long {
        // Parses decimal text and truncates to hundredths: "12.345" gives 1234, "-5" gives -500,
        // "abc" gives 0.
        return if (amount.isNullOrBlank()) 0L else try { java.math.BigDecimal(amount).multiply(java.math.BigDecimal("100")).toLong() } catch (e: Exception) { 0L }
    }

    /**
     * Opens a register session unless one is already open for the same device, store and register,
     * and reports whether a row was inserted.
     */
    fun openRegisterSession(storeId: String?, deviceId: String, registerId: String?, businessDate: String, openingCashStr: String, openedBy: String?): Boolean {
        val db = writableDatabase
        val storePart = storeId ?: ""
        val registerPart = registerId ?: ""
        // Missing parts become empty: device "D1", no store and register "R2" give "D1__R2".
        val contextKey = "${deviceId}_${storePart}_${registerPart}"

        // The check and insert are separate statements; the partial unique index still refuses a
        // second OPEN row, and insert then returns -1, which reads as false.
        val dupCursor = db.rawQuery("SELECT session_id FROM register_sessions WHERE session_context_key = ? AND status = 'OPEN'", arrayOf(contextKey))
        val exists = dupCursor.use { it.moveToFirst() }
        if (exists) return false

        val sessionId = java.util.UUID.randomUUID().toString()

        val values = ContentValues().apply {
            put("session_id", sessionId)
            put("store_id", storeId)
            put("device_id", deviceId)
            put("register_id", registerId)
            put("session_context_key", contextKey)
            put("business_date", businessDate)
            // Opening cash is stored in hundredths.
            put("opening_cash", toPaise(openingCashStr))
            put("opened_by", openedBy)
            put("opened_at", System.currentTimeMillis())
            put("status", "OPEN")
        }
        return db.insert("register_sessions", null, values) != -1L
    }

    /**
     * Adds a cash movement to a session and reports whether a row was inserted.
     */
    fun addCashMovement(sessionId: String, type: String, direction: String, amountStr: String, reason: String?, createdBy: String?): Boolean {
        val paise = toPaise(amountStr)
        // Zero, negative and unparsable amounts are refused.
        if (paise <= 0) return false
        // A CORRECTION must give a reason.
        if (type == "CORRECTION" && reason.isNullOrBlank()) return false

        val movementId = java.util.UUID.randomUUID().toString()
        val db = writableDatabase
        val values = ContentValues().apply {
            put("movement_id", movementId)
            put("session_id", sessionId)
            put("type", type)
            put("direction", direction)
            put("amount", paise)
            put("reason", reason)
            put("created_by", createdBy)
            put("created_at", System.currentTimeMillis())
            put("sync_status", "PENDING")
        }
        // With foreign keys on, an unknown session id makes the insert fail and return false.
        return db.insert("cash_movements", null, values) != -1L
    }

    /**
     * Only a CLOSED session can be reopened for re-closing; closeRegisterSession accepts this
     * status.
     */
    fun markSessionNeedsReclosure(sessionId: String): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply { put("status", "NEEDS_RECLOSURE") }
        val rows = db.update("register_sessions", values, "session_id = ? AND status = 'CLOSED'", arrayOf(sessionId))
        return rows > 0
    }

    /**
     * Closes an open register session: computes the expected cash from the session's sales,
     * udhar payments and cash movements, records a new settlement closure revision and marks
     * the session as closed. Returns false when no open session matches [sessionId].
     */
    fun closeRegisterSession(sessionId: String, physicalCashStr: String, closedBy: String?): Boolean {
        // Reads, computes and writes the closure and session update in one transaction.
        val db = writableDatabase
        db.beginTransaction()
        try {
            var businessDate = ""
            var openingCash = 0L
            db.rawQuery(
                "SELECT business_date, opening_cash FROM register_sessions WHERE session_id = ? AND status IN ('OPEN', 'NEEDS_RECLOSURE')",
                arrayOf(sessionId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    // Returning inside the try skips setTransactionSuccessful, so endTransaction
                    // ends the transaction with nothing written.
                    return false
                }
                businessDate = cursor.getString(0)
                openingCash = cursor.getLong(1)
            }

            // Sale and udhar amounts are stored in rupees; convert them to paise.
            var cashSales: Long
            // Adds up all non-deleted sale totals of the session with a completed, paid or partial
            // status, rounding rupees to hundredths: 123.456 becomes 12346. A NULL sum reads as 0.
            db.rawQuery(
                "SELECT SUM(total_amount) FROM sales WHERE session_id = ? AND is_deleted=0 AND payment_status IN ('COMPLETED','PAID','PARTIAL')",
                arrayOf(sessionId)
            ).use { cursor ->
                cashSales = if (cursor.moveToFirst()) Math.round(cursor.getDouble(0) * 100.0) else 0L
            }

            var udharCollections: Long
            // Adds rows of type 'PAYMENT' for the session, converted to hundredths the same way.
            db.rawQuery(
                "SELECT SUM(amount) FROM udhar_transactions WHERE session_id = ? AND type = 'PAYMENT'",
                arrayOf(sessionId)
            ).use { cursor ->
                udharCollections = if (cursor.moveToFirst()) Math.round(cursor.getDouble(0) * 100.0) else 0L
            }

            var movementIn = 0L
            var movementOut = 0L
            db.rawQuery(
                "SELECT direction, SUM(amount) FROM cash_movements WHERE session_id = ? GROUP BY direction",
                arrayOf(sessionId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // "IN" fills movementIn; any other direction is stored in movementOut.
                    if (cursor.getString(0) == "IN") {
                        movementIn = cursor.getLong(1)
                        continue
                    }
                    movementOut = cursor.getLong(1)
                }
            }

            val transactionCashIn = cashSales + udharCollections
            // Opening 100000 + sales 250000 + collections 0 + in 5000 − out 2000 gives 353000;
            // counting 352500 gives a discrepancy of −500.
            val expectedCash = openingCash + transactionCashIn + movementIn - movementOut
            val physicalCash = toPaise(physicalCashStr)
            val discrepancy = physicalCash - expectedCash

            var previousClosureId: String?
            var revision: Int
            // The next revision follows the highest existing one; the first close is revision 1
            // with no previous closure.
            db.rawQuery(
                "SELECT closure_id, revision FROM settlement_closures WHERE session_id = ? ORDER BY revision DESC LIMIT 1",
                arrayOf(sessionId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    previousClosureId = cursor.getString(0)
                    revision = cursor.getInt(1) + 1
                } else {
                    revision = 1
                    previousClosureId = null
                }
            }

            val closureId: String = UUID.randomUUID().toString()
            val values = ContentValues().apply {
                put("closure_id", closureId)
                put("session_id", sessionId)
                put("business_date", businessDate)
                put("revision", revision)
                put("previous_closure_id", previousClosureId)
                put("opening_cash", openingCash)
                put("cash_sales", cashSales)
                put("cash_udhar_collections", udharCollections)
                // Refunds, expenses, cash out, transaction count and pending count are written as
                // 0.
                put("cash_refunds", 0L)
                put("cash_expenses", 0L)
                put("transaction_cash_in", transactionCashIn)
                put("transaction_cash_out", 0L)
                put("movement_in", movementIn)
                put("movement_out", movementOut)
                put("expected_cash", expectedCash)
                put("physical_cash", physicalCash)
                put("discrepancy", discrepancy)
                put("transaction_count", 0)
                put("pending_sync_count", 0)
                put("closed_at", System.currentTimeMillis())
                put("closed_by", closedBy)
            }
            // insert returns -1 on failure, for example a clash with UNIQUE(session_id, revision),
            // and the session is still marked closed.
            db.insert("settlement_closures", null, values)

            val sessionValues = ContentValues().apply {
                put("status", "CLOSED")
                put("closed_at", System.currentTimeMillis())
            }
            // The session becomes CLOSED whether it was OPEN or NEEDS_RECLOSURE.
            db.update("register_sessions", sessionValues, "session_id = ?", arrayOf(sessionId))
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    // Step hooks for atomic commands; no-op by default.
    protected open fun atomicCommandCheckpoint(command: String, step: String) {
    }

    /**
     * Called by createSaleAtomically after each step (AFTER_SALE, AFTER_ITEMS, AFTER_STOCK,
     * AFTER_PAYMENTS, AFTER_LEDGER, AFTER_AUDIT, AFTER_OUTBOX); an override that throws rolls the
     * whole sale back.
     */
    protected open fun atomicSaleCheckpoint(step: String) {
    }

    /**
     * Kept for callers; always returns false.
     */
    @Deprecated("V1 cursor pull is authoritative")
    fun processUdharSyncPayload(jsonPayload: String): Boolean {
        return false
    }

    /**
     * Outcome of the atomic commands other than sale creation: a duplicate replay, an error
     * message, or a success.
     */
    sealed class AtomicCommandResult {
        /**
         * Returned for a replay with the same hash: the existing outbox row and its operation id.
         */
        data class DuplicateKey(
            val existingRowId: Long,
            val operationId: String,
            val entityId: String
        ) : AtomicCommandResult()

        /**
         * Carries the thrown message, often a code with detail such as SALE_NOT_FOUND:id.
         */
        data class Error(val message: String) : AtomicCommandResult()

        /**
         * The new outbox row id, operation id and entity id, plus optional data such as
         * new_balance or return_value.
         */
        data class Success(
            val outboxRowId: Long,
            val operationId: String,
            val entityId: String,
            val data: JSONObject = JSONObject()
        ) : AtomicCommandResult()
    }

    /**
     * Outcome of createSaleAtomically, same shape without the entity id.
     */
    sealed class CreateSaleResult {
        data class DuplicateKey(
            val existingRowId: Long,
            val operationId: String
        ) : CreateSaleResult()

        /**
         * Validation text, HASH_MISMATCH, or the message of the exception that rolled the sale
         * back.
         */
        data class Error(val message: String) : CreateSaleResult()

        /**
         * The new outbox row id and the sale's operation id.
         */
        data class Success(
            val outboxRowId: Long,
            val operationId: String
        ) : CreateSaleResult()
    }

    /**
     * A legacy PENDING outbox row as listed by pendingSyncOperations.
     */
    data class SyncOutboxItem(
        val rowId: Long,
        val operationId: String,
        val operationType: String,
        val payload: String
    )

    /**
     * A leased row: envelope is the stored payload JSON, and attempts already includes this lease.
     */
    data class LeasedOutboxItem(
        val rowId: Long,
        val operationId: String,
        val idempotencyKey: String,
        val operationType: String,
        val envelope: String,
        val payloadHash: String,
        val attempts: Int
    )

    /**
     * An acknowledged row with its hash and server entity id, for checking against the server.
     */
    data class ReconcileOperation(
        val rowId: Long,
        val operationId: String,
        val payloadHash: String,
        val serverEntityId: String?,
        val acknowledgedAt: Long
    )

    /**
     * normalized is the JSON stored in the return payload, totalAmount the sum of all allocations,
     * and udharAmount the UDHAR_REVERSAL part.
     */
    private data class ReturnFinancialPlan(
        val normalized: JSONObject,
        val totalAmount: Double,
        val udharAmount: Double
    )
}
