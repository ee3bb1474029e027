package app.ui

import app.export.TreeNode
import app.proto.FileType
import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream

/** Encodes a document's tree back to the bytes of its file: one message, or each message length-delimited. */
object DocumentCodec {
    fun encode(root: TreeNode, fileType: FileType): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = CodedOutputStream.newInstance(bytes)
        if (fileType == FileType.STREAM) {
            for (message in root.children) {
                out.writeUInt64NoTag(message.getSerializedSize())
                message.writeTo(out)
            }
        } else {
            root.writeTo(out)
        }
        out.flush()
        return bytes.toByteArray()
    }
}
