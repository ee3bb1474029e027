/*
 * Shared test fixture that compiles two proto schemas with protoc once, when the object is first
 * used. It offers two views of the result: model, the application's DescriptorWrapper used for
 * decoding, and Java FileDescriptors used to build DynamicMessage test data. The init block also
 * starts AppContext on a user-data file in a fresh temporary directory, so tests that read
 * settings see that state. Tests build bytes with message, set and add, and turn them into trees
 * with decode.
 */
package app.export.tree

import app.export.*
import app.license.AppContext
import com.google.protobuf.*
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import java.nio.file.Files

object Fixture {
    /**
     * Descriptors of the well-known types bundled with the protobuf runtime; they reach protoc as
     * a descriptor set, so their .proto sources are not needed on disk.
     */
    private val wellKnown = listOf(
        AnyProto.getDescriptor(), TimestampProto.getDescriptor(), DurationProto.getDescriptor(),
        WrappersProto.getDescriptor(), StructProto.getDescriptor(), FieldMaskProto.getDescriptor(),
    )

    /**
     * t.proto covers every scalar type, packed and unpacked repeats, maps, a oneof, proto3
     * optional and the well-known types; g.proto is proto2 with a group, a required field and a
     * recursive oneof.
     */
    private val sources = mapOf(
        "t.proto" to """
            syntax = "proto3";
            package t;
            import "google/protobuf/any.proto"; import "google/protobuf/timestamp.proto";
            import "google/protobuf/duration.proto"; import "google/protobuf/wrappers.proto";
            import "google/protobuf/struct.proto"; import "google/protobuf/field_mask.proto";
            enum Color { RED = 0; GREEN = 1; }
            message Inner { string s = 1; int32 i = 2; }
            message All {
              int32 i32 = 1; sint32 s32 = 2; uint32 u32 = 3; int64 i64 = 4; sint64 s64 = 5; uint64 u64 = 6;
              fixed32 f32 = 7; sfixed32 sf32 = 8; fixed64 f64 = 9; sfixed64 sf64 = 10;
              float fl = 11; double db = 12; bool flag = 13; string str = 14; bytes raw = 15; Color color = 16;
              Inner inner = 17; repeated int32 packed = 18; repeated int32 unpacked = 19 [packed = false];
              repeated string names = 20; map<string, int32> counts = 21;
              oneof choice { string a = 22; int32 b = 23; }
              optional int32 opt = 24; google.protobuf.Timestamp ts = 25; google.protobuf.Duration dur = 26;
              google.protobuf.Int64Value wrapped = 27; google.protobuf.Struct st = 28;
              google.protobuf.FieldMask mask = 29; google.protobuf.Any any = 30; google.protobuf.NullValue nul = 31;
              map<int32, Inner> by_id = 32;
            }
        """.trimIndent(),
        "g.proto" to """
            syntax = "proto2";
            package g;
            message G { optional group Data = 1 { optional int32 x = 2; } required int32 req = 3; oneof o { G sub = 4; } }
        """.trimIndent(),
    )

    val model: DescriptorWrapper
    /**
     * Java descriptors keyed by file name, the well-known files included.
     */
    private val java: Map<String, Descriptors.FileDescriptor>

    init {
        val dir = Files.createTempDirectory("fixture")
        AppContext.start(dir.resolve("userdata.pb"))
        val wkt = dir.resolve("wkt.pb")
        Files.write(wkt, FileDescriptorSet.newBuilder().addAllFile(wellKnown.map { it.toProto() }).build().toByteArray())
        sources.forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
        val out = dir.resolve("out.pb")
        // The protoc binary comes from the app.protoc system property, or else from a relative
        // path.
        val protoc = System.getProperty("app.protoc") ?: "target/protoc/protoc"
        // --include_imports puts the well-known files into the output set as well, so the wrapper
        // can resolve references to them.
        val process = ProcessBuilder(listOf(protoc, "-I$dir", "--descriptor_set_in=$wkt", "--include_imports",
            "--descriptor_set_out=$out") + sources.keys).directory(dir.toFile()).redirectErrorStream(true).start()
        // stderr is merged into stdout and read in full before waiting, so a failing run puts
        // protoc's messages into the check failure.
        val output = process.inputStream.readAllBytes().decodeToString()
        check(process.waitFor() == 0) { output }
        val set = FileDescriptorSet.parseFrom(Files.readAllBytes(out))
        model = DescriptorWrapper(set)
        // Each source file is built against dependencies already in the map, which relies on
        // protoc listing a file's dependencies before it; otherwise files[it]!! throws.
        val files = wellKnown.associateBy { it.name }.toMutableMap()
        for (proto in set.fileList.filter { it.name in sources }) {
            files[proto.name] = Descriptors.FileDescriptor.buildFrom(proto, proto.dependencyList.map { files[it]!! }.toTypedArray())
        }
        java = files
    }

    /**
     * Looks up by full name in the application model and throws NullPointerException for an
     * unknown name.
     */
    fun type(name: String): ProtoType = model.findMessage(name)!!

    /**
     * name has no package and may be dotted for nested types, as in All.CountsEntry; the top-level
     * part comes from the first file that declares it, and each further part is a nested type.
     */
    fun message(name: String, build: DynamicMessage.Builder.() -> Unit): DynamicMessage {
        val parts = name.split('.')
        var descriptor = java.values.firstNotNullOf { it.findMessageTypeByName(parts[0]) }
        parts.drop(1).forEach { descriptor = descriptor.findNestedTypeByName(it) }
        return DynamicMessage.newBuilder(descriptor).apply(build).build()
    }

    /**
     * Fields are looked up by proto name on the builder's own descriptor, so the helpers work the
     * same for nested and map-entry builders.
     */
    fun DynamicMessage.Builder.set(name: String, value: Any): DynamicMessage.Builder =
        setField(descriptorForType.findFieldByName(name), value)

    fun DynamicMessage.Builder.add(name: String, value: Any): DynamicMessage.Builder =
        addRepeatedField(descriptorForType.findFieldByName(name), value)

    /**
     * Resolves enum values only through fields of t.All.
     */
    fun enumValue(field: String, name: String): Descriptors.EnumValueDescriptor =
        java["t.proto"]!!.findMessageTypeByName("All").findFieldByName(field).enumType.findValueByName(name)

    /**
     * One All with every scalar set; the -1 values in unsigned fields show how the decoder
     * presents full-width unsigned numbers.
     */
    val scalars: ByteArray = message("All") {
        set("i32", -5); set("s32", -6); set("u32", -1); set("i64", -7L); set("s64", -8L); set("u64", -1L)
        set("f32", -1); set("sf32", -9); set("f64", -1L); set("sf64", -10L); set("fl", 1.5f); set("db", 2.5)
        set("flag", true); set("str", "hé"); set("raw", ByteString.copyFrom(byteArrayOf(-5, -1))); set("color", enumValue("color", "GREEN"))
    }.toByteArray()

    /**
     * Decodes data as the named message type, in SINGLE mode unless another mode is given.
     */
    fun decode(type: String, data: ByteArray, mode: ParseMode = ParseMode.SINGLE): TreeNode = decodeFile(type(type), data, mode)
}
