/*
 * Callback that sets the writer's footer to a new MicFooter holding the parse command report under
 * the ParseCmd descriptor.
 */
package com.fentatro.mitool.cli

import com.fentatro.mitool.MiToolCommandDescriptor
import com.fentatro.mitool.report.ParseCmdReport
import com.fentatro.mitool.container.MicFooter
import com.fentatro.search.MicRecordWriter

internal class FooterWriter(private val report: ParseCmdReport) : (MicRecordWriter) -> Unit {
    override fun invoke(w: MicRecordWriter) {
        w.setFooter(
            MicFooter()
                .addReport(MiToolCommandDescriptor.ParseCmd, report)
        )
    }
}
