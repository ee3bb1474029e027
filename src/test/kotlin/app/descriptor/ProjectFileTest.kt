/*
 * Round-trips a project through saveProject and loadProject with every kind of setting filled in.
 * It also checks that non-project files and files from a newer version are refused with a
 * ParseException title. The server list is driven through the Duplicate, Delete and Move steps
 * named in its comments. A server's display name and default name are checked as host, port and
 * name are set. Each test starts the app context against a user data file in its own temp
 * directory.
 */
package app.descriptor

import app.grpc.EncryptionMode
import app.grpc.GrpcRequest
import app.grpc.RequestMessage
import app.license.AppContext
import app.proto.NotesFormat
import app.proto.ProtocPathType
import app.proto.TreeViewSettings
import app.proto.WorkDirectoryType
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.UnknownFieldSet
import java.nio.file.Files
import java.nio.file.Path
import okio.ByteString.Companion.encodeUtf8
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import server.ServerModel

class ProjectFileTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun userData() {
        AppContext.start(dir.resolve("userdata.pb"))
    }

    /**
     * A one-file set: a.proto in package pkg, with message A holding the int32 field id. It serves
     * as the project's descriptor.
     */
    private fun descriptor(): FileDescriptorSet = FileDescriptorSet.newBuilder().addFile(
        FileDescriptorProto.newBuilder().setName("a.proto").setPackage("pkg").setSyntax("proto3").addMessageType(
            DescriptorProto.newBuilder().setName("A").addField(
                FieldDescriptorProto.newBuilder().setName("id").setNumber(1)
                    .setType(FieldDescriptorProto.Type.TYPE_INT32).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)
            )
        )
    ).build()

    /**
     * A TLS server on localhost with the given name and port, created for project.
     */
    private fun server(project: Project, name: String, port: Int) = ServerModel(project).apply {
        this.name.set(name)
        host.set("localhost")
        this.port.set(port)
        encryption.set(EncryptionMode.TLS)
    }

    @Test
    fun savedProjectLoadsBackEqual() {
        val file = dir.resolve("p.mmproj")
        val project = Project(file, "Demo")
        project.notes.set("notes")
        project.notesFormat.set(NotesFormat.MARKDOWN)
        project.treeOptions.set(TreeViewSettings(groupByFile = false, groupByPackage = true))
        project.serverList.add(server(project, "one", 8080))
        // The second server uses port 0, so a zero value has to survive the round trip as well.
        project.serverList.add(server(project, "two", 0))
        project.saveRequest("pkg.S.M", GrpcRequest("req", listOf(RequestMessage("x".encodeUtf8()))))
        with(project.getSettings()) {
            protocType.set(ProtocPathType.PATH_CUSTOM)
            protocPath.set("/opt/protoc")
            workDirType.set(WorkDirectoryType.CUSTOM)
            workDirPath.set("protos")
            includeList().set(listOf("a.proto", "dir"))
            importList().set(listOf("include"))
            addDirsProperty.set(true)
            fatalWarningsProperty.set(true)
            extraArgsProperty.set("--experimental_allow_proto3_optional")
        }
        project.codeGeneration.outputs.set(listOf(OutputPath(true, "java", "out/java"), OutputPath(false, "python", "out/py")))
        project.codeGeneration.extraArgs.set("--x")
        val set = descriptor()
        // Both the raw bytes and the parsed set are passed; the loaded project's bytes are later
        // compared with the same raw bytes.
        project.applyDescriptor(set.toByteArray(), set)
        // Set after applyDescriptor; the loaded project must give back the same list.
        project.codeGeneration.fileSelected.set(listOf(false))

        // Saving clears the modified flag.
        saveProject(project, false)
        assertFalse(project.modified.get())
        val loaded = loadProject(file)

        // Equal proto forms mean every stored setting survived the round trip; the checks after it
        // look at the loaded objects themselves.
        assertEquals(project.toProto(), loaded.toProto())
        // UnknownFieldSet reads the file without a schema, so the keys are just the top-level
        // field numbers present. They must match this set exactly, so a field added to or dropped
        // from the saved form fails here.
        val tags = (listOf(1, 2, 28, 30, 31, 32) + (9..17) + (20..26)).toSet()
        assertEquals(tags, UnknownFieldSet.parseFrom(Files.readAllBytes(file)).asMap().keys)
        assertEquals(listOf("one", "two"), loaded.serverList.servers.map { it.name.get() })
        assertArrayEquals(set.toByteArray(), loaded.descriptorBytes.get())
        assertNotNull(loaded.descriptor().get()!!.findMessage("pkg.A"))
        assertEquals(listOf(false), loaded.codeGeneration.fileSelected.get())
        assertFalse(loaded.modified.get())

        // The last selected key is also written on save and read back on load.
        loaded.lastSelectedKey = "server-two"
        saveProject(loaded, false)
        assertEquals("server-two", loadProject(file).lastSelectedKey)
    }

    @Test
    fun otherFilesAreRefused() {
        // A byte file that parses as protobuf but is not a project, and bytes that do not parse at
        // all, both get the "Not a project file" title.
        val notProject = dir.resolve("data.bin").also { Files.write(it, byteArrayOf(8, 1, 18, 3, 1, 2, 3)) }
        assertEquals("Not a project file", assertThrows(ParseException::class.java) { loadProject(notProject) }.title())
        val garbage = dir.resolve("garbage").also { Files.write(it, byteArrayOf(-1, -1, -1)) }
        assertEquals("Not a project file", assertThrows(ParseException::class.java) { loadProject(garbage) }.title())
        // A project proto with the correct signature but version and minimum version "9.0" is
        // refused by readProject with the "Newer project file" title.
        val newer = app.proto.Project(fileSignature = PROJECT_FILE_SIGNATURE, version = "9.0", minimumVersion = "9.0")
        val e = assertThrows(ParseException::class.java) { readProject(newer.encode(), null) }
        assertEquals("Newer project file", e.title())
    }

    @Test
    fun serverListEditsAsDescriptorSplitterDoes() {
        // A project with no file path.
        val project = Project(null)
        val list = project.serverList
        // Each server is appended at the current size, giving a, b, c.
        for (name in listOf("a", "b", "c")) list.add(server(project, name, 1), list.size)
        fun names() = list.servers.map { it.name.get() }

        val current = list.servers[1]
        // The copy is inserted right after the original, at index 2.
        list.add(current.copy(), current.index + 1)          // Duplicate
        assertEquals(listOf("a", "b", "b", "c"), names())
        list.removeAt(2)                                      // Delete
        // After the copy at index 2 is removed, the list is a, b, c; move(2, 1) takes c up one
        // place, giving a, c, b.
        list.move(2, 2 - 1)                                   // Move Up "c"
        assertEquals(listOf("a", "c", "b"), names())
        // The target counts positions in the list before the move, so move(0, 2) places a just
        // before b, giving c, a, b: one step down.
        list.move(0, 0 + 2)                                   // Move Down "a"
        assertEquals(listOf("c", "a", "b"), names())
        // A target past the end leaves the list unchanged.
        list.move(2, 2 + 2)                                   // past the end: nothing
        assertEquals(listOf("c", "a", "b"), names())
        // Servers hang under the list's root node.
        assertEquals(list.root, list.servers[0].parent)
        // These edits mark the project as modified.
        assert(project.modified.get())
    }

    @Test
    fun serverNames() {
        // A new server with no name, host or port shows as "Server".
        val server = ServerModel(Project(null))
        assertEquals("Server", server.displayName.get())
        server.host.set("h")
        assertEquals("h", server.defaultName.get())
        server.port.set(1)
        assertEquals("h:1", server.displayName.get())
        server.name.set("n")
        // The default name still follows host and port after a name is set, while the title
        // becomes the name.
        assertEquals("h:1", server.defaultName.get())
        assertEquals("n", server.getTitle())
    }
}
