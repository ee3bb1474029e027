/*
 * An enum of a connection's encryption, NO (0) or TLS (1), whose Wire adapter is built with NO.
 */
package app.grpc

import app.proto.wireEnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.WireEnum

enum class EncryptionMode(override val value: Int) : WireEnum {
    NO(0), TLS(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<EncryptionMode> = wireEnumAdapter(NO) }
}

