package com.brironex.idscan

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.w3c.dom.Element

/**
 * The hand-written R keeps its ids only while res/values/public.xml pins them: every name of R must
 * carry the same id in aapt's own R (which also holds the libraries' resources), and every
 * resource under src/main/res must be a name of R.
 */
class ResourceIdsTest {
    private fun ids(r: Class<*>) = r.classes.associate { type ->
        type.simpleName to type.fields.filter { it.type == Int::class.javaPrimitiveType }.associate { it.name to it.getInt(null) }
    }

    /** The app's resources by type: a values file by its elements, any other folder by its file names. */
    private fun declared(): Map<String, Set<String>> {
        val names = mutableMapOf<String, MutableSet<String>>()
        File("src/main/res").listFiles()!!.forEach { dir ->
            val type = dir.name.substringBefore('-')
            dir.listFiles()!!.filter { it.name != "public.xml" }.forEach { file ->
                if (type != "values") {
                    names.getOrPut(type) { sortedSetOf() } += file.name.substringBefore('.')
                } else {
                    val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).documentElement.childNodes
                    for (i in 0 until nodes.length) (nodes.item(i) as? Element)?.let {
                        names.getOrPut(it.tagName) { sortedSetOf() } += it.getAttribute("name").replace('.', '_')
                    }
                }
            }
        }
        return names
    }

    @Test
    fun handWrittenRMatchesAapt() {
        val app = ids(R::class.java)
        val aapt = ids(com.brironex.idscan.aaptcheck.R::class.java)
        app.forEach { (type, fields) ->
            fields.forEach { (name, id) -> assertEquals("$type.$name", id, aapt[type]?.get(name)) }
        }
        assertEquals(app.mapValues { it.value.keys }, declared())
    }
}
