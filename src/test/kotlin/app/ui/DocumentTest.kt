/*
 * Checks that Document reads a protobuf file that holds one message or a length-delimited stream
 * of messages, and writes the same bytes back. It also checks that the document follows its file
 * through save, rename and delete. One FileDescriptorProto for a Person message with string,
 * int64, repeated string and bytes fields yields two things: the ProtoType that Document works
 * with, and a protobuf Descriptor used only to encode test input. Before every test, AppContext is
 * started on a user data file in that test's temporary folder.
 */
package app.ui

import app.export.DescriptorWrapper
import app.export.ProtoType
import app.license.AppContext
import app.proto.FileType
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path

class DocumentTest {
    @TempDir
    lateinit var dir: Path

    private val file: FileDescriptorProto = FileDescriptorProto.newBuilder()
        .setName("person.proto").setPackage("demo").setSyntax("proto3")
        .addMessageType(DescriptorProto.newBuilder().setName("Person")
            .addField(field("name", 1, FieldDescriptorProto.Type.TYPE_STRING, FieldDescriptorProto.Label.LABEL_OPTIONAL))
            .addField(field("id", 2, FieldDescriptorProto.Type.TYPE_INT64, FieldDescriptorProto.Label.LABEL_OPTIONAL))
            .addField(field("tags", 3, FieldDescriptorProto.Type.TYPE_STRING, FieldDescriptorProto.Label.LABEL_REPEATED))
            .addField(field("data", 4, FieldDescriptorProto.Type.TYPE_BYTES, FieldDescriptorProto.Label.LABEL_OPTIONAL)))
        .build()
    /**
     * Found by its package-qualified name; the !! makes construction of the test class fail if the
     * lookup returns null.
     */
    private val type: ProtoType = DescriptorWrapper(FileDescriptorSet.newBuilder().addFile(file).build()).findMessage("demo.Person")!!
    private val person = Descriptors.FileDescriptor.buildFrom(file, arrayOf()).findMessageTypeByName("Person")

    private fun field(name: String, number: Int, type: FieldDescriptorProto.Type, label: FieldDescriptorProto.Label) =
        FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type).setLabel(label).setJsonName(name)

    /**
     * The data bytes include -1, stored as 0xFF, so a byte above 127 must also survive the round
     * trip.
     */
    private fun message(name: String, id: Long) = DynamicMessage.newBuilder(person)
        .setField(person.findFieldByName("name"), name)
        .setField(person.findFieldByName("id"), id)
        .addRepeatedField(person.findFieldByName("tags"), "a")
        .addRepeatedField(person.findFieldByName("tags"), "b")
        .setField(person.findFieldByName("data"), ByteString.copyFrom(byteArrayOf(0, -1, 7)))
        .build().toByteArray()

    @BeforeEach
    fun start() {
        AppContext.start(dir.resolve("userdata.pb"))
    }

    @Test
    fun `a data file opens and saves back to the same bytes`() {
        val bytes = message("Ada", 1815)
        val path = Files.write(dir.resolve("person.bin"), bytes)
        val document = Document.open(type, FileType.SINGLE, path)
        // A freshly opened file counts as unmodified, and folderPath is the folder that holds it.
        assertFalse(document.modified.get())
        assertEquals(dir, document.folderPath.get())

        val copy = dir.resolve("copy.bin")
        // Saving elsewhere must reproduce the input byte for byte, switch the document to the new
        // path and clear both change flags.
        document.save(copy)
        assertArrayEquals(bytes, Files.readAllBytes(copy))
        assertEquals(copy, document.file.get())
        assertFalse(document.modified.get())
        assertFalse(document.hasChanges.get())
    }

    @Test
    fun `a stream of length-delimited messages saves back to the same bytes`() {
        val out = ByteArrayOutputStream()
        val coded = CodedOutputStream.newInstance(out)
        // The third message keeps proto3 defaults for name and id, which are not encoded, so only
        // its tags and data are written.
        for ((name, id) in listOf("Ada" to 1L, "Grace" to 2L, "" to 0L)) {
            val bytes = message(name, id)
            // Each message is prefixed with its size as a varint, the framing that FileType.STREAM
            // expects.
            coded.writeUInt32NoTag(bytes.size)
            coded.writeRawBytes(bytes)
        }
        // CodedOutputStream buffers its writes, so without flush the byte array would be missing
        // data.
        coded.flush()
        val path = Files.write(dir.resolve("people.bin"), out.toByteArray())
        val document = Document.open(type, FileType.STREAM, path)
        assertEquals(3, document.root.children.size)
        assertArrayEquals(out.toByteArray(), document.encode())
    }

    @Test
    fun `a new document has changes until saved, and deleting asks the panel to close`() {
        val document = Document(type, FileType.SINGLE)
        // A document that was never saved has changes, and saving its empty message writes a
        // zero-length file.
        assertTrue(document.hasChanges.get())
        val path = dir.resolve("new.bin")
        document.save(path)
        assertArrayEquals(ByteArray(0), Files.readAllBytes(path))

        val moved = dir.resolve("moved.bin")
        // Rename moves the file rather than copying it.
        document.rename(moved)
        assertFalse(Files.exists(path))
        assertEquals(moved, document.file.get())

        var closed = false
        document.removeRequested.connect { closed = true }
        // Deleting removes the file and emits removeRequested, the signal a panel uses to close.
        document.deleteFile()
        assertFalse(Files.exists(moved))
        assertTrue(closed)
    }
}
