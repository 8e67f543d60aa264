/*
 * The addresses the app talks to, kept in one place. Each is read from a JVM system property, so a
 * run or a test can point it at this machine; without the property the shipped address is used.
 */
package com.example.app

object ServerSettings {
    /** The shop's web app that MainActivity shows; the page itself is not part of this project. */
    val webAppUrl: String get() = System.getProperty("khata.webAppUrl") ?: "https://pos.example/"

    /** The shop's REST API that PosApi calls. */
    val posApiUrl: String get() = System.getProperty("khata.posApiUrl") ?: "https://www.pos-api.example"

    /** The sync server that SyncWorker pushes to and PullSyncWorker pulls from. */
    val syncUrl: String get() = System.getProperty("khata.syncUrl") ?: "https://www.pos-sync.example"

    /** The server whose sync status endpoint ReconciliationWorker asks. */
    val reconcileUrl: String get() = System.getProperty("khata.reconcileUrl") ?: "https://pos.example"

    /** The host and port isOnline opens a socket to. */
    val onlineProbeHost: String get() = System.getProperty("khata.onlineProbeHost") ?: "8.8.8.8"
    val onlineProbePort: Int get() = System.getProperty("khata.onlineProbePort")?.toInt() ?: 53

    /** The control server that registers devices and takes their heartbeats. */
    val controlBaseUrl: String get() = System.getProperty("khata.controlBaseUrl") ?: "https://www.pos-api.example"
}
