/*
 * Host stand-in for the device's print service, which Robolectric does not have (its PrintManager
 * answers "Feature android.software.print not available" and drops the job). print() takes the job
 * as the print spooler would: it refuses a blank name or a missing document adapter, keeps
 * "name <- adapter" in jobs and answers the queued PrintJob. Registered in robolectric.properties.
 */
package com.example.app.host

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PrintManager::class)
class PrintManagerStandIn {
    companion object {
        val jobs = mutableListOf<String>()
    }

    @RealObject private lateinit var real: PrintManager

    @Implementation
    fun print(printJobName: String?, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob {
        require(!printJobName.isNullOrEmpty()) { "printJobName cannot be empty" }
        requireNotNull(documentAdapter) { "documentAdapter cannot be null" }
        jobs += "$printJobName <- $documentAdapter"
        val info = PrintJobInfo().apply { label = printJobName; state = PrintJobInfo.STATE_QUEUED; attributes?.let { this.attributes = it } }
        return ReflectionHelpers.callConstructor(PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, real))
    }
}
