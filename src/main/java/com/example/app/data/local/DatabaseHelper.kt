package com.example.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * dbVersion defaults to DB_VERSION, and SQLiteOpenHelper compares it with the stored version to
 * decide whether to call onCreate, onUpgrade or onDowngrade.
 */
class DatabaseHelper(
    context: Context,
    dbName: String,
    private val expectedStoreId: String,
    dbVersion: Int = DB_VERSION
) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

    companion object {
        /**
         * This must increase whenever the schema changes so existing installs get upgraded.
         * Lowering it on a device with a newer file triggers a downgrade, which SQLiteOpenHelper
         * rejects by default.
         */
        private const val DB_VERSION = 23

        // ================= TABLES =================
        const val PRODUCTS = "cached_products"
        const val OUTBOX = "sale_outbox"

        // Sync & Reliability tables
        const val SYNC_AUDIT_LOG = "sync_audit_log"
        const val SYNC_CONFLICTS = "sync_conflicts"
        const val SYNC_INTEGRITY_CHECKS = "sync_integrity_checks"
        const val EMERGENCY_EXPORTS = "emergency_exports"

        // Cache Store
        const val CACHE = "cache_store"

        // Transaction tables
        const val SALES = "sales"
        const val SALE_ITEMS = "sale_items"
        const val EXPENSES = "expenses"
        const val REGISTER_SESSIONS = "register_sessions"
        const val STOCK_MOVEMENTS = "stock_movements"
        const val LEDGER_ENTRIES = "ledger_entries"

        // Udhar tables
        const val UDHAR_CUSTOMERS = "udhar_customers"
        const val UDHAR_TRANSACTIONS = "udhar_transactions"

        // Sync watermark table
        const val SYNC_WATERMARKS = "sync_watermarks"

        // Keys for cache_store
        const val KEY_PRODUCTS_CACHE = "products_catalog"
        const val KEY_CUSTOMERS = "customers"
        const val KEY_DASHBOARD_STATS = "dashboard_stats"
        const val KEY_ORDERS_30D = "orders_30d"
        const val KEY_EXPENSES = "expenses"
        const val KEY_UDHAR_CUSTOMERS = "udhar_customers"

        const val SALE_DRAFTS = "sale_drafts"
        const val SALE_RETURNS = "sale_returns"
        const val REMOTE_APPLIED = "remote_applied_operations"
        const val DEVICE_SEQUENCES = "device_sequences"
        const val INVOICE_IDENTITIES = "invoice_identities"
        const val LOCAL_STORE_IDENTITY = "local_store_identity"
        const val CASH_MOVEMENTS = "cash_movements"
        const val SETTLEMENT_CLOSURES = "settlement_closures"
        const val SALE_PAYMENTS = "sale_payments"
    }

    /**
     * These fields are plain, unsynchronized state on the helper instance. They are not shared
     * across processes or across separate helper instances.
     */
    private var isFullCheckRunning = false
    private var cachedDbStatus: String = "UNKNOWN"
    private var cachedDbCheckTime: Long = 0

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // WAL lets readers run alongside a single writer. synchronous = FULL makes each commit
        // wait for the disk, trading write speed for not losing committed sales on power loss.
        setWriteAheadLoggingEnabled(true)
        db.execSQL("PRAGMA synchronous = FULL")
        db.execSQL("PRAGMA foreign_keys = ON")
    }

    /**
     * The version 18 schema is created first, then the version 20 additions. Both must stay in
     * this order and together make up the full current schema for a fresh install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createSchemaV18(db)
        createSchemaV20(db)
    }

    /**
     * CHECK (id = 1) limits this table to one row, so a database file holds exactly one store
     * identity.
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
     * Builds every table, FTS index, trigger and index in one pass. Only onCreate calls it, so it
     * must stay runnable on an empty database; the CREATE TABLE statements without IF NOT EXISTS
     * fail if the table already exists.
     */
    private fun createSchemaV18(db: SQLiteDatabase) {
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
        
        db.execSQL("""
            CREATE TABLE sync_watermarks (
                entity TEXT PRIMARY KEY,
                last_sync_timestamp INTEGER NOT NULL,
                last_change_sequence INTEGER,
                bootstrap_complete INTEGER DEFAULT 0,
                updated_at TEXT
            )
        """.trimIndent())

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

        // products_fts is an external-content FTS4 table over cached_products, so nothing fills it
        // automatically. These four triggers are the only thing that keeps it matching; writing to
        // cached_products with triggers dropped leaves stale or missing search hits.
        db.execSQL("""
            CREATE TRIGGER products_ai AFTER INSERT ON cached_products BEGIN
                INSERT INTO products_fts(rowid, name, sku) VALUES(NEW.rowid, NEW.name, NEW.sku);
            END;
        """.trimIndent())

        // The old row must be removed from the FTS index before the update, while OLD.name and
        // OLD.sku still match what was indexed. Running this delete after the update would leave
        // the old terms in the index.
        db.execSQL("""
            CREATE TRIGGER products_bu
            BEFORE UPDATE OF name, sku ON cached_products
            BEGIN
                DELETE FROM products_fts WHERE rowid = OLD.rowid;
            END;
        """.trimIndent())

        // Pairs with products_bu. Both fire only when name or sku is named in the UPDATE, so
        // updates to other columns do not re-index the row.
        db.execSQL("""
            CREATE TRIGGER products_au
            AFTER UPDATE OF name, sku ON cached_products
            BEGIN

                INSERT INTO products_fts(rowid, name, sku)
                VALUES(NEW.rowid, NEW.name, NEW.sku);
            END;
        """.trimIndent())

        // This runs BEFORE DELETE so the FTS row is removed while the content row still exists,
        // which external-content FTS4 needs to drop the indexed terms.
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


        // ON DELETE CASCADE removes a sale's payments and items when the sale row is hard-deleted,
        // but only while foreign_keys is on for the connection (see onConfigure).
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS sale_payments (
                id TEXT PRIMARY KEY,
                sale_id TEXT NOT NULL,
                payment_method TEXT NOT NULL,
                amount REAL NOT NULL,
                FOREIGN KEY(sale_id) REFERENCES sales(id) ON DELETE CASCADE
            )
        """.trimIndent())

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

        // Amounts here and in settlement_closures are INTEGER, unlike the REAL amounts in sales
        // and expenses. Values must use the same integer unit when the two are combined.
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

        // UNIQUE(session_id, revision) allows several closures per session, each with its own
        // revision number. Inserting a repeat revision for the same session fails instead of
        // overwriting.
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

        // One outbox row per idempotency_key. SQLite treats NULLs as distinct in a UNIQUE index,
        // so any number of rows without a key can still be inserted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sync_outbox_idempotency ON sale_outbox(idempotency_key)")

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
        // operation_id is the primary key, so recording the same remote operation twice fails. The
        // table can be used to skip operations that have already been applied.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS remote_applied_operations (
                operation_id TEXT PRIMARY KEY,
                change_sequence INTEGER NOT NULL,
                applied_at INTEGER NOT NULL
            )
        """.trimIndent())
        // Keeps one counter row per scope. Reading and advancing next_value should happen in one
        // transaction so two callers cannot get the same value.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS device_sequences (
                scope TEXT PRIMARY KEY,
                next_value INTEGER NOT NULL
            )
        """.trimIndent())

        // invoice_number is UNIQUE across all sales, and sale_id as primary key allows one invoice
        // number per sale.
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
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_udhar_txn_session ON udhar_transactions(session_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_closure_session ON settlement_closures(session_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_movement_session ON cash_movements(session_id)")
        // idx_outbox_dependency puts depends_on_operation_id first so lookups by dependency,
        // optionally filtered by status, can use the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_lease ON sale_outbox(lease_expires_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_status ON sale_outbox(sync_status)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_dependency ON sale_outbox(depends_on_operation_id, sync_status)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_remote_sequence ON remote_applied_operations(change_sequence)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_operation ON sync_audit_log(operation_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_timestamp ON sync_audit_log(timestamp)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_operation ON sync_conflicts(operation_id)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_conflict_status ON sync_conflicts(resolution_status)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_integrity_timestamp ON sync_integrity_checks(timestamp)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_export_status ON emergency_exports(status)")
    }
}
