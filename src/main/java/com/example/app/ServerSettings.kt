/*
 * The addresses the app talks to, kept in one place. Each is read from a JVM system property, so a
 * run or a test can point it at this machine; without the property the shipped address is used.
 */
package com.example.app

object ServerSettings {
    /** The shop's web app that MainActivity shows; the page itself is not part of this project. */
    val webAppUrl: String get() = System.getProperty("khata.webAppUrl") ?: "https://pos.example/"

    /** The control server that registers devices and takes their heartbeats. */
    val controlBaseUrl: String get() = System.getProperty("khata.controlBaseUrl") ?: "https://www.pos-api.example"
}
