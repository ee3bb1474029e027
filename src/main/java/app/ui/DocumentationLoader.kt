/*
 * Reads each documentation page's HTML once through IconLoader and keeps it cached by page.
 */
package app.ui

object DocumentationLoader {
    private val documentationCache = mutableMapOf<String, String>()

    fun loadDocumentation(name: String, page: String): String {
        return documentationCache.getOrPut(page) { IconLoader.readText("documentation$page.html") }
    }
}
