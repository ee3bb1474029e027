/*
 * Holds a proto3 message with one repeated uint32 field, tag 1, plus any unrecognized bytes, and
 * converts it to and from the wire format through the companion ADAPTER. Encoding writes field 1
 * in packed form, and decoding gathers every tag-1 value into a list while keeping other tags as
 * unknown fields. Instances are read-only, and copy and redact build new ones.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import okio.ByteString

class DragDrop(
  row: List<Int> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<DragDrop, Nothing>(ADAPTER, unknownFields) {
  public val row: List<Int> = immutableCopyOf("row", row)

  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DragDrop) return false
    if (unknownFields != other.unknownFields) return false
    if (row != other.row) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in super.hashCode, and zero means not yet computed, so a message whose
    // hash works out to 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + row.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty row is left out, so an empty message prints as DragDropInternal{}.
    if (row.isNotEmpty()) result += """row=$row"""
    return result.joinToString(prefix = "DragDropInternal{", separator = ", ", postfix = "}")
  }

  public fun copy(row: List<Int> = this.row, unknownFields: ByteString = this.unknownFields): DragDrop =
      DragDrop(row, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<DragDrop> = object : ProtoAdapter<DragDrop>(
      FieldEncoding.LENGTH_DELIMITED, 
      DragDrop::class, 
      "type.googleapis.com/pb.DragDropInternal", 
      Syntax.PROTO_3, 
      null, 
      "dragdrop.proto"
    ) {
      public override fun encodedSize(`value`: DragDrop): Int {
        var size = value.unknownFields.size
        size += ProtoAdapter.UINT32.asPacked().encodedSizeWithTag(1, value.row)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: DragDrop) {
        ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 1, value.row)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds output from the end, so writing the unknown bytes first places
      // them after field 1, the same layout as the forward encoder.
      public override fun encode(writer: ReverseProtoWriter, `value`: DragDrop) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.UINT32.asPacked().encodeWithTag(writer, 1, value.row)
      }

      public override fun decode(reader: ProtoReader): DragDrop {
        var row: MutableList<Int>? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> {
              // The list is created on the first tag-1 value, sized from the next field's length;
              // for example, a 10-byte packed field reserves 10 slots.
              if (row == null) {
                // Each packed uint32 takes at least one byte.
                val initialCapacity = (reader.nextFieldMinLengthInBytes() / 1)
                  .coerceAtMost(Int.MAX_VALUE.toLong())
                  .toInt()
                row = ArrayList(initialCapacity)
              }
              // Each tag-1 value is appended to the same list in wire order.
              row!!.add(ProtoAdapter.UINT32.decode(reader))
            }
            else -> reader.readUnknownField(tag)
          }
        }
        // If tag 1 never appears, row becomes an empty list.
        return DragDrop(
          row = row ?: emptyList(),
          unknownFields = unknownFields
        )
      }

      // Redaction clears only the unknown fields and keeps row as it is.
      public override fun redact(`value`: DragDrop): DragDrop = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
