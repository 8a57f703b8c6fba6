// Stands in for a user at the phone from the shell: stubs/phone runs this class (not a test of the suite:
// surefire's default includes do not match it) with the steps in the NUL-separated file named by the system
// property phone.steps, and writes "== STEP" and the screen's texts after each step to System.out and to the
// file named by phone.out.
package com.brironex.idscan.stubs

import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneRun {
    @get:Rule val phone = Phone()

    @Test fun run() {
        val out = System.getProperty("phone.out")?.let(::File)
        out?.writeText("")
        fun print(text: String) {
            println(text)
            out?.appendText(text + "\n")
        }
        val steps = System.getProperty("phone.steps")?.let { File(it).readText().split('\u0000') }.orEmpty()
        for (step in steps.filter { it.isNotEmpty() }) {
            print("== $step")
            try {
                phone.step(step)
            } catch (e: Throwable) {
                print("!! $e")
                throw e
            }
            phone.texts().forEach(::print)
        }
    }
}
