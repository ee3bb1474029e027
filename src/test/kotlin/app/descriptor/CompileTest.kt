/*
 * Compiles small proto files through CompileClosure, with the built-in protoc or a custom one. The
 * tests check the status, title and message reported to a recording Output, and what ends up in
 * the project's descriptor and tree. Each test gets a fresh temporary directory, where files()
 * starts the app context and writes two files in package shop, with order.proto importing
 * item.proto. project() then points the settings at the given include entries, with "protos" as
 * the import path.
 */
package app.descriptor

import app.license.AppContext
import app.proto.ProtocPathType
import app.proto.WorkDirectoryType
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CompileTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Keeps only the last status, title and message it was given; each compile gets a new Output.
     */
    private class Output : ProtocOutput {
        var status: Status? = null
        var heading = ""
        var text = ""
        override fun clear() {}
        override fun setStatus(status: Status, text: String) { this.status = status }
        override fun setTitle(title: String) { heading = title }
        override fun setMessage(message: String) { text = message }
    }

    @BeforeEach
    fun files() {
        // The app context must be started, with its user data file in the temp directory, before
        // any Project is built.
        AppContext.start(dir.resolve("userdata.pb"))
        write("protos/shop/item.proto", "syntax = \"proto3\";\npackage shop;\nmessage Item { string name = 1; }\n")
        write("protos/shop/order.proto", "syntax = \"proto3\";\npackage shop;\nimport \"shop/item.proto\";\n" +
                "// An order.\nmessage Order { repeated Item items = 1; }\nservice Orders { rpc Get(Order) returns (Order); }\n")
    }

    /**
     * Writes text under the temp directory, creating parent folders first, and returns the written
     * path.
     */
    private fun write(path: String, text: String) = dir.resolve(path).also {
        Files.createDirectories(it.parent)
        Files.writeString(it, text)
    }

    private fun project(vararg files: String) = Project(dir.resolve("p.mmproj")).apply {
        with(getSettings()) {
            protocType.set(ProtocPathType.PATH_BUILTIN)
            includeList().set(files.toList())
            importList().set(listOf("protos"))
        }
    }

    /**
     * Runs the closure to completion on the test thread and returns what it reported.
     */
    private fun compile(project: Project) = Output().also { runBlocking { CompileClosure(project.getSettings())(it) } }

    @Test
    fun compilesWithImportIntoDescriptor() {
        val project = project("protos/shop/order.proto")
        val out = compile(project)
        // The compiler message is passed as the assertion text, so a failure shows it.
        assertEquals(Status.OKAY, out.status, out.text)
        val descriptor = project.descriptor().get()!!
        // Only order.proto is listed as input, yet the descriptor also holds item.proto, placed
        // ahead of it because it is imported.
        assertEquals(listOf("shop/item.proto", "shop/order.proto"), descriptor.files().map { it.name() })
        val order = descriptor.findMessage("shop.Order")!!
        // The leading comment keeps the space after the slashes and the final newline, which shows
        // that source info is kept.
        assertEquals(" An order.\n", order.getSourceInfo()!!.getLeadingComments())
        // The tree gets a node keyed "method-" plus the method's full name.
        assertTrue(project.treeStore.model.nodes().containsKey("method-shop.Orders.Get"))
    }

    @Test
    fun syntaxErrorReportsProtocMessage() {
        write("protos/bad.proto", "syntax = \"proto3\";\nmessage Bad { int32 x = ; }\n")
        val project = project("protos/bad.proto")
        val out = compile(project)
        assertEquals(Status.ERROR, out.status)
        assertTrue(out.text.contains("bad.proto:2"), out.text)
        // A failed compile leaves no descriptor behind.
        assertNull(project.descriptor().get())
    }

    @Test
    fun warningFailsOnlyWithFatalWarnings() {
        // This file imports item.proto without using it. It compiles with OKAY until fatal
        // warnings are switched on, and then fails with a message containing "unused".
        write("protos/unused.proto", "syntax = \"proto3\";\nimport \"shop/item.proto\";\nmessage U {}\n")
        val project = project("protos/unused.proto")
        assertEquals(Status.OKAY, compile(project).status)
        project.getSettings().fatalWarningsProperty.set(true)
        val out = compile(project)
        assertEquals(Status.ERROR, out.status)
        assertTrue(out.text.contains("unused"), out.text)
    }

    @Test
    fun missingProtocIsReported() {
        val project = project("protos/shop/item.proto")
        project.getSettings().protocType.set(ProtocPathType.PATH_CUSTOM)
        // A protoc path that does not exist fails the compile with the "Protoc not found" title.
        project.getSettings().protocPath.set(dir.resolve("no/protoc").toString())
        val out = compile(project)
        assertEquals(Status.ERROR, out.status)
        assertEquals("Protoc not found", out.heading)
    }

    @Test
    fun relativePathsAndFoldersResolveAgainstWorkDir() {
        // Here "shop" is a folder given relative to the work directory, not a file.
        val project = project("shop")
        with(project.getSettings()) {
            workDirType.set(WorkDirectoryType.CUSTOM)
            workDirPath.set("protos")
            importList().set(listOf("."))
        }
        // A relative custom work directory is resolved against the folder of the project file.
        assertEquals(dir.resolve("protos"), project.getSettings().workDir())
        val files = protoFiles(project.getSettings())
        // The folder expands to its two files, which the test expects as item.proto before
        // order.proto.
        assertEquals(listOf("item.proto", "order.proto"), files.map { it.fileName.toString() })
        assertTrue(files.all { it.startsWith(dir.resolve("protos/shop")) })
        assertEquals(Status.OKAY, compile(project).status)
        // The import path "." now means the work directory, so the import of shop/item.proto
        // resolves and both files end up in the descriptor.
        assertEquals(2, project.descriptor().get()!!.files().size)
    }
}
