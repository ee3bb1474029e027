/*
 * Stands for a field with no value: it encodes to zero bytes, writes nothing, wraps null and uses
 * the shared null descriptor.
 */
package app.export

import app.common.ValueWrapper
import com.google.protobuf.CodedOutputStream

class NullField(fd: FieldDescriptor) : ItemNode(fd, null) {

    override fun hasValue(): Boolean {
        return parent() is MessageNode
    }

    override fun copy(): NullField {
        return NullField(fieldDescriptor())
    }

    override fun getSerializedSize(): Long {
        return 0
    }

    override fun writeTo(stream: CodedOutputStream) {
    }

    override fun getDescriptor(): Descriptor {
        return Defaults.nullDescriptor
    }

    override fun checkRequired(): ValidationError? {
        // Only a REQUIRED label yields MISSING_REQUIRED, because this node never holds a value;
        // any other label returns null.
        return if (fieldDescriptor().getLabel() === FieldPresence.REQUIRED)
            ValidationError.MISSING_REQUIRED else null
    }

    override fun wrapValue(): ValueWrapper<*> {
        return ValueWrapper(null)
    }
}
