/*
 * Holds three proto3 tree view options plus any unknown fields, with a hand-written adapter that
 * sizes, encodes and decodes them. Each field is written only when it differs from its default,
 * and decoding starts from the same defaults, so an absent field reads back as that default; since
 * groupByFile defaults to true, tag 1 is only ever written as false. Unknown fields are carried
 * through both encode and decode, so bytes this class does not understand survive a round trip.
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

/** Tree view settings; groupByFile defaults to true, so only false is written. */
class TreeViewSettings(
    val groupByFile: Boolean = true,
    val groupByPackage: Boolean = false,
    val lastSelected: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<TreeViewSettings, Nothing>(ADAPTER, unknownFields) {
    /**
     * Always throws; use copy to derive a changed instance.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TreeViewSettings) return false
        // Unknown bytes count, so two settings that differ only there are unequal.
        if (unknownFields != other.unknownFields) return false
        if (groupByFile != other.groupByFile) return false
        if (groupByPackage != other.groupByPackage) return false
        if (lastSelected != other.lastSelected) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in super.hashCode with 0 meaning not yet computed, so a value whose
        // real hash is 0 is recomputed on each call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + groupByFile.hashCode()
            result = result * 37 + groupByPackage.hashCode()
            result = result * 37 + lastSelected.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Unknown fields are left out, and an empty lastSelected still prints as lastSelected=.
        result += """groupByFile=$groupByFile"""
        result += """groupByPackage=$groupByPackage"""
        result += """lastSelected=$lastSelected"""
        return result.joinToString(prefix = "TreeViewSettings{", separator = ", ", postfix = "}")
    }

    fun copy(
        groupByFile: Boolean = this.groupByFile,
        groupByPackage: Boolean = this.groupByPackage,
        lastSelected: String = this.lastSelected,
        unknownFields: ByteString = this.unknownFields,
    ): TreeViewSettings = TreeViewSettings(groupByFile, groupByPackage, lastSelected, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TreeViewSettings> = object : ProtoAdapter<TreeViewSettings>(
            FieldEncoding.LENGTH_DELIMITED,
            TreeViewSettings::class,
            "type.googleapis.com/pb.TreeViewSettings",
            Syntax.PROTO_3,
            null,
            "project.proto"
        ) {
            override fun encodedSize(value: TreeViewSettings): Int {
                // Counts only what encode writes: all defaults and no unknown fields give 0, while
                // groupByFile = false alone adds 2 bytes, one for the tag key and one for the
                // bool.
                var size = value.unknownFields.size
                if (value.groupByFile != true) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.groupByFile)
                if (value.groupByPackage != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.groupByPackage)
                if (value.lastSelected != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.lastSelected)
                return size
            }

            override fun encode(writer: ProtoWriter, value: TreeViewSettings) {
                // The conditions here must match encodedSize exactly, or the declared length would
                // disagree with the written bytes.
                if (value.groupByFile != true) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.groupByFile)
                if (value.groupByPackage != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.groupByPackage)
                if (value.lastSelected != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.lastSelected)
                writer.writeBytes(value.unknownFields)
            }

            // A reverse writer fills from the end, so fields go in opposite order to give the same
            // bytes as the forward encode: tags 1, 2, 3, then unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: TreeViewSettings) {
                writer.writeBytes(value.unknownFields)
                if (value.lastSelected != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.lastSelected)
                if (value.groupByPackage != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.groupByPackage)
                if (value.groupByFile != true) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.groupByFile)
            }

            override fun decode(reader: ProtoReader): TreeViewSettings {
                // These starting values must equal the constructor defaults, because a default is
                // never encoded and so never arrives here.
                var groupByFile: Boolean = true
                var groupByPackage: Boolean = false
                var lastSelected: String = ""
                // forEachTag gathers whatever readUnknownField consumes and returns it as the
                // unknown field bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> groupByFile = ProtoAdapter.BOOL.decode(reader)
                        2 -> groupByPackage = ProtoAdapter.BOOL.decode(reader)
                        3 -> lastSelected = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return TreeViewSettings(groupByFile, groupByPackage, lastSelected, unknownFields)
            }

            // Only unknown fields are dropped; all three known fields stay as they are.
            override fun redact(value: TreeViewSettings): TreeViewSettings = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
