/*
 * Wraps a single Long as a field node whose presence, encoded size and written bytes all come from
 * its field descriptor and isPresent.
 */
package app.export

import app.common.ValueWrapper
import com.google.protobuf.CodedOutputStream

class LongValueField(
    fd: FieldDescriptor,
    private val value: Long
) : ItemNode(fd, null), ValueHolder<Long> {

    override fun getValue(): Long {
        return value
    }

    override fun hasValue(): Boolean {
        // Only an implicit-presence field outside a MessageNode with value 0L counts as absent;
        // for example, 0L under a MessageNode still has a value.
        return fieldDescriptor().getLabel() !== FieldPresence.IMPLICIT
                || parent() is MessageNode || value != 0L
    }

    override fun copy(): LongValueField {
        return LongValueField(fieldDescriptor(), value)
    }

    override fun getSerializedSize(): Long {
        return if (isPresent) fieldDescriptor().computeSize(value) else 0
    }

    override fun wrapValue(): ValueWrapper<Long> {
        return ValueWrapper(value)
    }

    override fun writeTo(stream: CodedOutputStream) {
        if (isPresent) fieldDescriptor().writeTo(stream, wrapValue().value)
    }
}
