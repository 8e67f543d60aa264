package com.example.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The schema name and version come from the companion constants. onUpgrade runs whenever
 * DATABASE_VERSION exceeds the version stored in the file.
 */
open class DatabaseHelper(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Each block applies when the stored version is below its number, so a jump from version 5
     * runs every step from 6 onward in order. Most steps use runCatching, so a failed statement is
     * dropped and the version still advances.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 6) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN last_error TEXT") }
        }
        // The image, is_trending and category columns are added as nullable or defaulted, so
        // existing cached products stay valid.
        if (oldVersion < 7) {
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN image TEXT") }
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN is_trending INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN category TEXT") }
        }
        if (oldVersion < 8) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN invoice_uuid TEXT") }
        }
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
        if (oldVersion < 10) {
            // The udhar tables are dropped and recreated, not migrated, so any rows they held
            // before this step are lost. Because the DROPs share one runCatching with the CREATEs,
            // a failure part-way leaves the tables missing.
            runCatching {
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

        // On a database created at version 10, revision_version already exists on the udhar
        // tables. Those two ALTERs fail and runCatching discards the error.
        if (oldVersion < 11) {
            // For existing outbox rows, the NOT NULL default means operation_type reads
            // 'CREATE_INVOICE'.
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN operation_type TEXT NOT NULL DEFAULT 'CREATE_INVOICE'") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN idempotency_key TEXT") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN base_revision INTEGER") }
            runCatching { db.execSQL("ALTER TABLE cached_products ADD COLUMN revision_version INTEGER NOT NULL DEFAULT 1") }
            runCatching { db.execSQL("ALTER TABLE udhar_customers ADD COLUMN revision_version INTEGER NOT NULL DEFAULT 1") }
            runCatching { db.execSQL("ALTER TABLE udhar_transactions ADD COLUMN revision_version INTEGER NOT NULL DEFAULT 1") }
        }
        if (oldVersion < 12) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN sync_status TEXT DEFAULT 'PENDING'") }
            runCatching { db.execSQL("CREATE UNIQUE INDEX idx_sync_outbox_idempotency ON sale_outbox(idempotency_key)") }
        }
        if (oldVersion < 13) {
            // External-content FTS4 index over product name and SKU, kept in step by triggers.
            runCatching {
                db.execSQL("""
CREATE VIRTUAL TABLE products_fts USING fts4(content='cached_products', name, sku)""".trimIndent())
                db.execSQL("""
CREATE TRIGGER products_ai AFTER INSERT ON cached_products BEGIN
    INSERT INTO products_fts(rowid, name, sku) VALUES(NEW.rowid, NEW.name, NEW.sku);
END;""".trimIndent())
                db.execSQL("""
CREATE TRIGGER products_au AFTER UPDATE ON cached_products BEGIN
    INSERT INTO products_fts(products_fts, rowid, name, sku) VALUES('delete', OLD.rowid, OLD.name, OLD.sku);
    INSERT INTO products_fts(rowid, name, sku) VALUES(NEW.rowid, NEW.name, NEW.sku);
END;""".trimIndent())
                db.execSQL("""
CREATE TRIGGER products_ad AFTER DELETE ON cached_products BEGIN
    INSERT INTO products_fts(products_fts, rowid, name, sku) VALUES('delete', OLD.rowid, OLD.name, OLD.sku);
END;""".trimIndent())
                // This fills the index from products already cached, since the triggers only cover
                // changes made from now on.
                db.execSQL("INSERT INTO products_fts(products_fts) VALUES('rebuild')")
            }
        }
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

                // FAILED rows with 10 or more attempts go back to PENDING. Because attempts is not
                // reset, a retry counter that stops at 10 would flag them again on the next
                // failure.
                db.execSQL("UPDATE sale_outbox SET sync_status = 'PENDING' WHERE sync_status = 'FAILED' AND attempts >= 10")
            }
        }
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
        // These columns are also added in step 11. Where they already exist, the duplicate ALTER
        // fails and runCatching swallows the error, so the column keeps its step 11 definition.
        if (oldVersion < 16) {
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN operation_type TEXT") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN idempotency_key TEXT") }
            runCatching { db.execSQL("ALTER TABLE sale_outbox ADD COLUMN base_revision INTEGER") }
        }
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
                // This partial unique index allows only one OPEN session per session_context_key
                // at a time. Any number of closed sessions may share the key.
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
                // These ALTERs share one runCatching with the table creations above, so if sales
                // lacks the table or the column already exists, the session indexes that follow
                // are also skipped.
                db.execSQL("ALTER TABLE sales ADD COLUMN session_id TEXT")
                db.execSQL("ALTER TABLE udhar_transactions ADD COLUMN session_id TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_sales_session ON sales(session_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_udhar_txn_session ON udhar_transactions(session_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_closure_session ON settlement_closures(session_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_movement_session ON cash_movements(session_id)")
            }
        }
        if (oldVersion < 18) {
            // Unlike earlier steps, this block is not wrapped in runCatching. If any statement
            // throws, endTransaction rolls back the whole step and the exception leaves onUpgrade,
            // so steps 19 and later do not run. Because most ALTERs here are not guarded, a column
            // that already exists also aborts the step.
            db.beginTransaction()
            try {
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

            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN is_tombstone INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN locked_at INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN locked_by TEXT")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN lease_expires_at INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN sequence_no INTEGER")
            db.execSQL("ALTER TABLE sale_outbox ADD COLUMN depends_on_operation_id TEXT")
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
            db.execSQL("ALTER TABLE cached_products ADD COLUMN barcode TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN category_id TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN category_name TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN variant_name TEXT")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN buying_price REAL NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE cached_products ADD COLUMN master_product_id TEXT")
            // Replace the FTS4 triggers with ones that delete the old index row
            // before a change and insert the new one after, then rebuild the index.
            db.execSQL("DROP TRIGGER IF EXISTS products_ai")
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
            // This is a BEFORE trigger, so it removes the index row while OLD values are still in
            // place. Paired with the AFTER insert below, an update of name or sku swaps the index
            // entry. Updates to other columns leave the index untouched.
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
            // The index row is removed before the product row disappears. Deleting by rowid avoids
            // having to repeat the old name and sku as the 'delete' command of step 13 required.
            db.execSQL(
                "CREATE TRIGGER products_ad\n" +
                    "BEFORE DELETE ON cached_products\n" +
                    "BEGIN\n" +
                    "    DELETE FROM products_fts\n" +
                    "    WHERE rowid = OLD.rowid;\n" +
                    "END;"
            )
            // The triggers are rebuilt above while the index already exists, so the index is fully
            // regenerated from cached_products to discard any entries the old triggers left out of
            // step.
            db.execSQL("INSERT INTO products_fts(products_fts) VALUES('rebuild')")
            db.execSQL("ALTER TABLE sales ADD COLUMN lifecycle_status TEXT NOT NULL DEFAULT 'ACTIVE'")
            db.execSQL("ALTER TABLE sales ADD COLUMN cancelled_at TEXT")
            db.execSQL("ALTER TABLE sales ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE sales ADD COLUMN deleted_at TEXT")
            db.execSQL("ALTER TABLE udhar_customers ADD COLUMN is_deleted INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE udhar_customers ADD COLUMN deleted_at TEXT")
            // Pending rows that already carry an operation id and payload hash are
            // queued for retry; rows missing either are marked as conflicts for review.
            db.execSQL(
                "UPDATE sale_outbox SET sync_status = 'RETRY_PENDING' " +
                    "WHERE sync_status IN ('PENDING','FAILED') AND operation_id IS NOT NULL " +
                    "AND payload_hash IS NOT NULL"
            )
            // This must run after the RETRY_PENDING update. Otherwise it would also catch rows
            // that update just moved. Together the two updates leave no PENDING or FAILED row in
            // the outbox.
            db.execSQL(
                "UPDATE sale_outbox SET sync_status = 'CONFLICT', " +
                    "last_error = 'LEGACY_V17_OPERATION_REQUIRES_REVIEW' " +
                    "WHERE sync_status IN ('PENDING','FAILED') AND " +
                    "(operation_id IS NULL OR payload_hash IS NULL)"
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_lease ON sale_outbox(lease_expires_at)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_status ON sale_outbox(sync_status)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_outbox_dependency ON sale_outbox(depends_on_operation_id, sync_status)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_remote_sequence ON remote_applied_operations(change_sequence)")

            db.execSQL("ALTER TABLE sync_watermarks ADD COLUMN last_change_sequence INTEGER")
            db.execSQL("ALTER TABLE sync_watermarks ADD COLUMN bootstrap_complete INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE sync_watermarks ADD COLUMN updated_at TEXT")
            db.execSQL("ALTER TABLE udhar_transactions ADD COLUMN server_uuid TEXT")

            // Swap the column type by renaming, recreating and copying. ALTER TABLE cannot change
            // a column's type. The old table is dropped only after the copy, so a failure rolls
            // back with the data intact.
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
            // Existing integer operation ids are carried over as text, so audit rows logged before
            // the column became TEXT still match later lookups by id.
            db.execSQL("INSERT INTO sync_audit_log (id, operation_id, operation_type, event_type, timestamp, details, server_response, status) " +
                "SELECT id, CAST(operation_id AS TEXT), operation_type, event_type, timestamp, details, server_response, status FROM sync_audit_log_old")
            db.execSQL("DROP TABLE sync_audit_log_old")
            // The indexes on the renamed table stay attached to it and are dropped with it, so
            // they are created again on the new table.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_operation ON sync_audit_log(operation_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_timestamp ON sync_audit_log(timestamp)")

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
            // Step 12 creates this index outside a guard against repeats. IF NOT EXISTS makes sure
            // it is present without failing when it already is. A UNIQUE index still allows many
            // NULL keys.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sync_outbox_idempotency ON sale_outbox(idempotency_key)")

            // The payment id changes from INTEGER AUTOINCREMENT to TEXT. Existing numeric ids are
            // kept as their decimal text.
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
            // Old integer ids become text keys, so an AUTOINCREMENT id of 42 is stored as '42'.
            // New rows must supply their own id because the TEXT primary key no longer
            // autoincrements.
            db.execSQL("INSERT INTO udhar_transactions (id, customer_id, type, amount, description, date, is_settled, server_id, server_uuid, revision_version, session_id) " +
                "SELECT CAST(id AS TEXT), customer_id, type, amount, description, date, is_settled, server_id, server_uuid, revision_version, session_id FROM udhar_transactions_old")
            db.execSQL("DROP TABLE udhar_transactions_old")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_udhar_txn_session ON udhar_transactions(session_id)")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        if (oldVersion < 19) {
            db.beginTransaction()
            try {
                // These repeat the soft-delete columns. Each ALTER is guarded on its own, so an
                // existing column only skips that one statement and the transaction still commits.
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
        // Steps run in order from oldVersion upward. A database at version 19 runs this step and
        // every later one, but none before it.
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
        if (oldVersion < 23) {
            val columns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(udhar_transactions)", null).use { cursor ->
                while (cursor.moveToNext()) columns += cursor.getString(1)
            }
            if ("payment_method" !in columns) db.execSQL(
                "ALTER TABLE udhar_transactions ADD COLUMN payment_method TEXT")
        }
    }

    companion object
}
