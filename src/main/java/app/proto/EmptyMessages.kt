/*
 * Defines three proto3 message types that declare no fields, Check, Email and ExportState, and one
 * adapter builder shared by all of them. Whatever bytes such a message is decoded from are held
 * whole in its unknownFields and written back unchanged, so a decode followed by an encode gives
 * the same bytes. Equality and hashing rest on those bytes alone, while toString prints just the
 * type name.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString
import kotlin.reflect.KClass

/** The adapter of a message whose fields the program neither reads nor writes: it keeps them as unknown fields. */
fun <M : Message<M, Nothing>> emptyMessageAdapter(type: KClass<M>, typeName: String, file: String, create: (ByteString) -> M) =
    object : ProtoAdapter<M>(FieldEncoding.LENGTH_DELIMITED, type, "type.googleapis.com/$typeName", Syntax.PROTO_3, null, file) {
        override fun encodedSize(value: M) = value.unknownFields.size
        override fun encode(writer: ProtoWriter, value: M) = writer.writeBytes(value.unknownFields)
        override fun encode(writer: ReverseProtoWriter, value: M) = writer.writeBytes(value.unknownFields)
        // forEachTag returns everything readUnknownField collected, and create wraps it in a new
        // message, so every tag in the input ends up in unknownFields.
        override fun decode(reader: ProtoReader) = create(reader.forEachTag { reader.readUnknownField(it) })
        // Redaction discards all content and gives a value equal to the no-argument constructor's.
        override fun redact(value: M) = create(ByteString.EMPTY)
    }

class Check(unknownFields: ByteString = ByteString.EMPTY) : Message<Check, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated")
    /**
     * Two Check values decoded from different bytes compare unequal even though both print as
     * Check{}.
     */
    override fun equals(other: Any?) = other is Check && unknownFields == other.unknownFields
    /**
     * The hash is not cached here but recomputed from the bytes on each call.
     */
    override fun hashCode() = unknownFields.hashCode()
    override fun toString() = "Check{}"
    fun copy(unknownFields: ByteString = this.unknownFields) = Check(unknownFields)

    companion object {
        // The second argument becomes the type URL after the type.googleapis.com prefix, the third
        // is the source file name the adapter reports.
        @JvmField val ADAPTER: ProtoAdapter<Check> = emptyMessageAdapter(Check::class, "pb.Check", "server.proto", ::Check)
    }
}

class Email(unknownFields: ByteString = ByteString.EMPTY) : Message<Email, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated")
    override fun equals(other: Any?) = other is Email && unknownFields == other.unknownFields
    override fun hashCode() = unknownFields.hashCode()
    override fun toString() = "Email{}"
    fun copy(unknownFields: ByteString = this.unknownFields) = Email(unknownFields)

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<Email> = emptyMessageAdapter(Email::class, "pb.Email", "server.proto", ::Email)
    }
}

class ExportState(unknownFields: ByteString = ByteString.EMPTY) : Message<ExportState, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated")
    override fun equals(other: Any?) = other is ExportState && unknownFields == other.unknownFields
    override fun hashCode() = unknownFields.hashCode()
    override fun toString() = "ExportState{}"
    fun copy(unknownFields: ByteString = this.unknownFields) = ExportState(unknownFields)

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<ExportState> = emptyMessageAdapter(ExportState::class, "pb.ExportState", "server.proto", ::ExportState)
    }
}
