/*
 * Tests small UI helpers one by one. They cover path validation and absolute-relative conversion
 * against a base folder, loading of the documentation pages, a back and forward selection history,
 * change notification through nested Notifier objects, and unpacking of the bundled example
 * project. Most tests take a JUnit temporary folder as a parameter.
 */
package app.ui

import app.descriptor.loadProject
import app.license.AppContext
import framework.Action
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class UiLogicTest {
    @Test
    fun `path status says empty, missing, not a folder or ok`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("file.txt"), "x")
        Files.createDirectory(dir.resolve("sub"))
        // A blank string counts as Empty before any file lookup, and with a second argument,
        // relative text is resolved against that base.
        assertEquals(PathStatus.Empty, PathStatus.of("  "))
        assertEquals(PathStatus.DoesNotExist, PathStatus.of(dir.resolve("missing").toString()))
        assertEquals(PathStatus.NotADirectory, PathStatus.of(dir.resolve("file.txt").toString()))
        assertEquals(PathStatus.Ok, PathStatus.of(dir.toString()))
        assertEquals(PathStatus.Ok, PathStatus.of("sub", dir))
        assertEquals(PathStatus.NotADirectory, PathStatus.of("file.txt", dir))
    }

    @Test
    fun `paths convert between absolute and relative to the base`(@TempDir dir: Path) {
        val absolute = dir.resolve("protos/a.proto").toString()
        // The direction is chosen from the input: absolute text gets TO_RELATIVE, relative text
        // gets TO_ABSOLUTE, and with no base there is no conversion.
        assertEquals(PathConversion.TO_RELATIVE, PathConversion.of(absolute, dir))
        assertEquals(PathConversion.TO_ABSOLUTE, PathConversion.of("protos/a.proto", dir))
        assertNull(PathConversion.of("protos/a.proto", null))
        val relative = PathConversion.convert(absolute, dir, PathConversion.TO_RELATIVE)
        assertEquals(Path.of("protos", "a.proto").toString(), relative)
        assertEquals(absolute, PathConversion.convert(relative, dir, PathConversion.TO_ABSOLUTE))
    }

    @Test
    fun `every info page has its HTML resource`() {
        // The suffix is also the assertion message, so a failure names the page whose text lacks a
        // heading.
        for (page in listOf("", "-updates", "-contact", "-about")) {
            assertTrue(DocumentationLoader.loadDocumentation("page", page).contains("<h1>"), page)
        }
    }

    @Test
    fun `selection history walks back and forward and drops the forward part on a new visit`() {
        val history = SelectionHistory()
        listOf("a", "b", "c").forEach(history::visit)
        // After visiting a, b and c, two steps back reach a, and a third returns null because
        // nothing lies before a.
        assertEquals("b", history.back())
        assertEquals("a", history.back())
        assertNull(history.back())
        assertEquals("b", history.forward())
        // Visiting from the middle discards c, the entry ahead of the cursor, so forward is no
        // longer possible.
        history.visit("d")
        assertFalse(history.canGoForward())
        assertEquals(listOf("a", "b", "d"), history.entries())
    }

    @Test
    fun `a notifier lists nested components and passes their changes on`() {
        val inner = Notifier()
        val host = object : QObjectConnectable {
            override val observers = inner
        }
        val outer = Notifier()
        var changes = 0
        outer.changes().subscribe { changes++ }
        outer.update(host)
        val save = Action { }
        inner.update(object : Compile { override val actionCompile = save }, null)
        // Two changes are expected: adding host to outer, and the inner update passed on through
        // host's observers.
        assertEquals(2, changes)
        val list = mutableListOf<Any>()
        outer.collectInto(list)
        // Collection yields two entries, one of them the Compile object holding save.
        assertEquals(2, list.size)
        assertEquals(save, list.firstNotNullOf { it as? Compile }.actionCompile)
    }

    @Test
    fun `the example project is unpacked and loads with its proto file`(@TempDir dir: Path) {
        val previous = System.getProperty("mousemelon.userdata")
        // The user data property is pointed into the temporary folder and restored in finally, so
        // later tests see the value it had before.
        System.setProperty("mousemelon.userdata", dir.resolve("userdata.pb").toString())
        try {
            AppContext.start(dir.resolve("userdata.pb"))
            val (name, file) = ProjectCatalog.exampleProjects().single()
            assertEquals("Greeter", name)
            assertTrue(ProjectCatalog.isExample(file!!))
            assertTrue(Files.exists(file.resolveSibling("greeter_types.proto")))
            val project = loadProject(file)
            assertEquals("Greeter Example", project.name.get())
            assertEquals(listOf("greeter.proto"), project.settings().includeList().get())
        } finally {
            if (previous == null) System.clearProperty("mousemelon.userdata") else System.setProperty("mousemelon.userdata", previous)
        }
    }
}
