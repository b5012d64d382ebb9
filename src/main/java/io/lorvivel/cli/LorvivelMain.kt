@file:JvmName("LorvivelMain")

package io.lorvivel.cli

import com.beust.jcommander.ParameterException
import com.fentatro.app.ApplicationException
import io.lorvivel.cli.jcomander.ActionHelper
import kotlin.system.exitProcess

/** Start of the gene-library actions: `calculateHaplotypes ...`. */
fun main(args: Array<String>) {
    val status = try {
        ActionHelper(listOf(CalculateHaplotypesAction())).run(*args)
    } catch (e: ParameterException) {
        System.err.println(e.message)
        1
    } catch (e: ApplicationException) {
        System.err.println(e.message)
        1
    }
    exitProcess(status)
}
