/*
 * Defines an immutable proto3 message with 30 fields and the ProtoAdapter that converts it to and
 * from protobuf bytes. The fields are scalars, byte strings, enums, nested messages, repeated
 * fields and maps. Instances come from the constructor, from copy, or from ADAPTER.decode, which
 * reads tags in any order into local defaults and then calls the constructor once.
 * ADAPTER.encodedSize and both encode methods must agree field by field: scalars equal to their
 * defaults and null messages are skipped, while nullable scalars are written whenever they are
 * non-null. Tags the adapter does not recognize are kept in unknownFields and written back, so a
 * decode and re-encode keeps them.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoAdapter.EnumConstantNotFoundException
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Every field has a default equal to its proto3 zero value or null, so Userdata() is the same
 * message that decoding an empty byte array produces. The collection parameters are plain
 * constructor parameters rather than properties, because the class body re-exposes them through
 * immutableCopyOf. The ADAPTER passed to Message is what the base class uses to encode and to
 * measure an instance.
 */
class Userdata(
val file_signature: Long = 0L,
val version: String = "",
val computer_id: Long? = null,
val license_file: ByteString = ByteString.EMPTY,
val license_message: String = "",
blocked_licenses: List<ByteString> = emptyList(),
val unlocked: Boolean = false,
val verified_email: String = "",
val update_message: String = "",
recent_projects: List<RecentProject> = emptyList(),
val project_dir_type: WorkDirectoryType = WorkDirectoryType.DEFAULT,
val project_dir_custom: String = "",
val update_project_dir: Boolean? = null,
val tree_view_settings: TreeViewSettings? = null,
val executor_word_wrap: Boolean = false,
val debug_menu: Boolean = false,
val contact_name: String = "",
val contact_email: String = "",
val show_icons_in_menus: Boolean? = null,
colors: Map<Int, SavedColor> = emptyMap(),
val font_source_code: String = "",
val max_tree_nodes: Int = 0,
val export_settings: ExportSettings? = null,
val copy_settings: ExportSettings? = null,
val export_copy_settings: ExportCopySettings? = null,
val default_protoc_path_type: ProtocPathType = ProtocPathType.PATH_BUILTIN,
val default_protoc_path_custom: String = "",
val last_protoc_executable_dir: String = "",
val last_license_dir: String = "",
project_dirs: Map<String, ProjectDir> = emptyMap(),
unknownFields: ByteString = ByteString.EMPTY
) : Message<Userdata, Nothing>(ADAPTER, unknownFields) {

/**
 * The list and map parameters are stored through immutableCopyOf under their field names, so these
 * properties are typed as read-only. decode can therefore hand over the MutableList and MutableMap
 * it filled without exposing them for later mutation through this object.
 */
val blocked_licenses: List<ByteString> = immutableCopyOf("blocked_licenses", blocked_licenses)

val recent_projects: List<RecentProject> = immutableCopyOf("recent_projects", recent_projects)

/**
 * Map keys follow the map adapters below: colors uses INT32 keys, and project_dirs (next property)
 * uses STRING keys.
 */
val colors: Map<Int, SavedColor> = immutableCopyOf("colors", colors)

val project_dirs: Map<String, ProjectDir> = immutableCopyOf("project_dirs", project_dirs)

/**
 * The ERROR deprecation level makes any Kotlin call to newBuilder fail to compile; only the
 * constructor and copy build instances.
 */
@Deprecated(
message = "Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin",
level = DeprecationLevel.ERROR
)
/**
 * The Nothing return type matches the Message<Userdata, Nothing> declaration, so there is no
 * builder type to return, and a call that bypasses the compile check throws AssertionError.
 */
override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

/**
 * Two messages are equal only if all 30 fields and the raw unknownFields bytes match, so messages
 * carrying different unrecognized tags are unequal even when every known field agrees.
 */
override fun equals(other: Any?): Boolean {
    if (other === this) { return true }
    if (other !is Userdata) { return false }
    // unknownFields is compared first. A message decoded from bytes with extra tags is therefore
    // unequal to one built directly with the same values.
    if (unknownFields != other.unknownFields) { return false}
    if (file_signature != other.file_signature) { return false }
    if (version != other.version) { return false }
    if (computer_id != other.computer_id) { return false }
    if (license_file != other.license_file) { return false }
    if (license_message != other.license_message) { return false }
    if (blocked_licenses != other.blocked_licenses) { return false }
    if (unlocked != other.unlocked) { return false }
    if (verified_email != other.verified_email) { return false }
    if (update_message != other.update_message) { return false }
    if (recent_projects != other.recent_projects) { return false }
    if (project_dir_type != other.project_dir_type) { return false }
    if (project_dir_custom != other.project_dir_custom) { return false }
    if (update_project_dir != other.update_project_dir) { return false }
    if (tree_view_settings != other.tree_view_settings) { return false }
    if (executor_word_wrap != other.executor_word_wrap) { return false }
    if (debug_menu != other.debug_menu) { return false }
    if (contact_name != other.contact_name) { return false }
    if (contact_email != other.contact_email) { return false }
    if (show_icons_in_menus != other.show_icons_in_menus) { return false }
    if (colors != other.colors) { return false }
    if (font_source_code != other.font_source_code) { return false }
    if (max_tree_nodes != other.max_tree_nodes) { return false }
    if (export_settings != other.export_settings) { return false }
    if (copy_settings != other.copy_settings) { return false }
    if (export_copy_settings != other.export_copy_settings) { return false }
    if (default_protoc_path_type != other.default_protoc_path_type) { return false }
    if (default_protoc_path_custom != other.default_protoc_path_custom) { return false }
    if (last_protoc_executable_dir != other.last_protoc_executable_dir) { return false }
    if (last_license_dir != other.last_license_dir) { return false }
    if (project_dirs != other.project_dirs) { return false }
    return true
}

/**
 * Mixes unknownFields and then each field in declaration order with a multiplier of 37, so it
 * agrees with equals, which compares the same set of values. For two fields it works as
 * (unknownFields.hashCode() * 37 + file_signature.hashCode()) * 37 + version.hashCode(), and so
 * on.
 */
override fun hashCode(): Int {
    // super.hashCode is a cache in the base Message, where 0 means not yet computed. This is only
    // sound because every field is a val holding a read-only value.
    var result = super.hashCode
    // A message whose real hash works out to exactly 0 is recomputed on every call, because 0 is
    // indistinguishable from the empty cache; the result is still correct.
    if (result == 0) {
        result = unknownFields.hashCode()
        result = result * 37 + file_signature.hashCode()
        result = result * 37 + version.hashCode()
        // Null nullable fields contribute 0, the same as the `?: 0` used for the other nullable
        // fields below.
        result = result * 37 + (computer_id?.hashCode() ?: 0)
        result = result * 37 + license_file.hashCode()
        result = result * 37 + license_message.hashCode()
        result = result * 37 + blocked_licenses.hashCode()
        result = result * 37 + unlocked.hashCode()
        result = result * 37 + verified_email.hashCode()
        result = result * 37 + update_message.hashCode()
        result = result * 37 + recent_projects.hashCode()
        result = result * 37 + project_dir_type.hashCode()
        result = result * 37 + project_dir_custom.hashCode()
        result = result * 37 + (update_project_dir?.hashCode() ?: 0)
        result = result * 37 + (tree_view_settings?.hashCode() ?: 0)
        result = result * 37 + executor_word_wrap.hashCode()
        result = result * 37 + debug_menu.hashCode()
        result = result * 37 + contact_name.hashCode()
        result = result * 37 + contact_email.hashCode()
        result = result * 37 + (show_icons_in_menus?.hashCode() ?: 0)
        result = result * 37 + colors.hashCode()
        result = result * 37 + font_source_code.hashCode()
        result = result * 37 + max_tree_nodes.hashCode()
        result = result * 37 + (export_settings?.hashCode() ?: 0)
        result = result * 37 + (copy_settings?.hashCode() ?: 0)
        result = result * 37 + (export_copy_settings?.hashCode() ?: 0)
        result = result * 37 + default_protoc_path_type.hashCode()
        result = result * 37 + default_protoc_path_custom.hashCode()
        result = result * 37 + last_protoc_executable_dir.hashCode()
        result = result * 37 + last_license_dir.hashCode()
        result = result * 37 + project_dirs.hashCode()
        super.hashCode = result
    }
    return result
}

/**
 * Builds a `Userdata{a=1, b=2}` style string. Strings go through sanitize. Null nullable fields
 * and empty lists or maps are left out, while non-nullable scalars are always listed, even at
 * their defaults.
 */
override fun toString(): String {
    val result = mutableListOf<String>()
    result += """file_signature=$file_signature"""
    result += """version=${sanitize(version)}"""
    // Nullable fields are printed only when set, so the output distinguishes "absent" from false
    // or 0 for computer_id, update_project_dir and show_icons_in_menus.
    if (computer_id != null) { result += """computer_id=$computer_id""" }
    // license_file is a ByteString and is printed through its own toString, without sanitize.
    result += """license_file=$license_file"""
    result += """license_message=${sanitize(license_message)}"""
    if (blocked_licenses.isNotEmpty()) { result += """blocked_licenses=$blocked_licenses""" }
    result += """unlocked=$unlocked"""
    result += """verified_email=${sanitize(verified_email)}"""
    result += """update_message=${sanitize(update_message)}"""
    if (recent_projects.isNotEmpty()) { result += """recent_projects=$recent_projects""" }
    result += """project_dir_type=$project_dir_type"""
    result += """project_dir_custom=${sanitize(project_dir_custom)}"""
    if (update_project_dir != null) { result += """update_project_dir=$update_project_dir""" }
    if (tree_view_settings != null) { result += """tree_view_settings=$tree_view_settings""" }
    result += """executor_word_wrap=$executor_word_wrap"""
    result += """debug_menu=$debug_menu"""
    result += """contact_name=${sanitize(contact_name)}"""
    result += """contact_email=${sanitize(contact_email)}"""
    if (show_icons_in_menus != null) { result += """show_icons_in_menus=$show_icons_in_menus""" }
    if (colors.isNotEmpty()) { result += """colors=$colors""" }
    result += """font_source_code=${sanitize(font_source_code)}"""
    result += """max_tree_nodes=$max_tree_nodes"""
    if (export_settings != null) { result += """export_settings=$export_settings""" }
    if (copy_settings != null) { result += """copy_settings=$copy_settings""" }
    if (export_copy_settings != null) { result += """export_copy_settings=$export_copy_settings""" }
    result += """default_protoc_path_type=$default_protoc_path_type"""
    result += """default_protoc_path_custom=${sanitize(default_protoc_path_custom)}"""
    result += """last_protoc_executable_dir=${sanitize(last_protoc_executable_dir)}"""
    result += """last_license_dir=${sanitize(last_license_dir)}"""
    if (project_dirs.isNotEmpty()) { result += """project_dirs=$project_dirs""" }
    // With only version set to "x", the result starts "Userdata{file_signature=0, version=x,
    // license_file=" and continues with every non-nullable field.
    return result.joinToString(separator = ", ", prefix = "Userdata{", postfix = "}")
}

/**
 * Each parameter defaults to the current value, so copy(unlocked = true) changes one field and
 * carries the rest over, including unknownFields. The result goes back through the constructor, so
 * the collections pass through immutableCopyOf again.
 */
fun copy(
file_signature: Long = this.file_signature,
version: String = this.version,
computer_id: Long? = this.computer_id,
license_file: ByteString = this.license_file,
license_message: String = this.license_message,
blocked_licenses: List<ByteString> = this.blocked_licenses,
unlocked: Boolean = this.unlocked,
verified_email: String = this.verified_email,
update_message: String = this.update_message,
recent_projects: List<RecentProject> = this.recent_projects,
project_dir_type: WorkDirectoryType = this.project_dir_type,
project_dir_custom: String = this.project_dir_custom,
update_project_dir: Boolean? = this.update_project_dir,
tree_view_settings: TreeViewSettings? = this.tree_view_settings,
executor_word_wrap: Boolean = this.executor_word_wrap,
debug_menu: Boolean = this.debug_menu,
contact_name: String = this.contact_name,
contact_email: String = this.contact_email,
show_icons_in_menus: Boolean? = this.show_icons_in_menus,
colors: Map<Int, SavedColor> = this.colors,
font_source_code: String = this.font_source_code,
max_tree_nodes: Int = this.max_tree_nodes,
export_settings: ExportSettings? = this.export_settings,
copy_settings: ExportSettings? = this.copy_settings,
export_copy_settings: ExportCopySettings? = this.export_copy_settings,
default_protoc_path_type: ProtocPathType = this.default_protoc_path_type,
default_protoc_path_custom: String = this.default_protoc_path_custom,
last_protoc_executable_dir: String = this.last_protoc_executable_dir,
last_license_dir: String = this.last_license_dir,
project_dirs: Map<String, ProjectDir> = this.project_dirs,
unknownFields: ByteString = this.unknownFields
): Userdata = Userdata(file_signature, version, computer_id, license_file, license_message, blocked_licenses,
        unlocked, verified_email, update_message, recent_projects, project_dir_type, project_dir_custom,
        update_project_dir, tree_view_settings, executor_word_wrap, debug_menu, contact_name, contact_email,
        show_icons_in_menus, colors, font_source_code, max_tree_nodes, export_settings, copy_settings,
        export_copy_settings, default_protoc_path_type, default_protoc_path_custom, last_protoc_executable_dir,
        last_license_dir, project_dirs, unknownFields)

companion object {
    // @JvmField exposes ADAPTER as a static field for Java callers; the nested adapters such as
    // RecentProject.ADAPTER and SavedColor.ADAPTER are referenced the same way in the methods
    // below.
    @JvmField
    val ADAPTER: ProtoAdapter<Userdata> = object : ProtoAdapter<Userdata>(
    FieldEncoding.LENGTH_DELIMITED, 
    Userdata::class, 
    "type.googleapis.com/pb.Userdata", 
    Syntax.PROTO_3, 
    null, 
    "userdata.proto"
    ) {
    // Built lazily on first use and then reused by encodedSize, both encode methods and decode.
    // Each map entry travels as its own length-delimited entry under tag 22, with an INT32 key and
    // a SavedColor value.
    private val colorsAdapter: ProtoAdapter<Map<Int, SavedColor>> by lazy {
        ProtoAdapter.newMapAdapter(INT32, SavedColor.ADAPTER)
    }

    // Same pattern as colorsAdapter for tag 35, with STRING keys and ProjectDir values.
    private val projectDirsAdapter: ProtoAdapter<Map<String, ProjectDir>> by lazy {
        ProtoAdapter.newMapAdapter(STRING, ProjectDir.ADAPTER)
    }

    // Must return exactly the number of bytes encode writes, applying the same skip conditions per
    // field, or length prefixes written around this message would be wrong. Each term counts the
    // tag key plus the value; for example, SFIXED64 under tag 1 is 1 key byte plus 8 value bytes,
    // or 9 bytes.
    override fun encodedSize(value: Userdata): Int {
        // Unknown fields are counted as their raw byte length, because encode copies them
        // verbatim.
        var size = value.unknownFields.size
        if (value.file_signature != 0L) size += SFIXED64.encodedSizeWithTag(1, value.file_signature)
        // The default "" adds nothing. version = "1.0" adds 5 bytes: a 1-byte key, a 1-byte length
        // and 3 bytes of text.
        if (value.version != "") size += STRING.encodedSizeWithTag(2, value.version)
        // computer_id has no default check: a null is skipped by encodedSizeWithTag, but 0L is
        // still counted. Tag 21 needs a 2-byte key, so any non-null value costs 10 bytes.
        size += SFIXED64.encodedSizeWithTag(21, value.computer_id)
        if (value.license_file != ByteString.EMPTY) size += BYTES.encodedSizeWithTag(9, value.license_file)
        if (value.license_message != "") size += STRING.encodedSizeWithTag(11, value.license_message)
        // Each element of a repeated BYTES field is counted with its own key and length prefix; an
        // empty list adds 0.
        size += BYTES.asRepeated().encodedSizeWithTag(12, value.blocked_licenses)
        if (value.unlocked != false) size += BOOL.encodedSizeWithTag(19, value.unlocked)
        if (value.verified_email != "") size += STRING.encodedSizeWithTag(20, value.verified_email)
        if (value.update_message != "") size += STRING.encodedSizeWithTag(13, value.update_message)
        size += RecentProject.ADAPTER.asRepeated().encodedSizeWithTag(3, value.recent_projects)
        if (value.project_dir_type != WorkDirectoryType.DEFAULT) size += WorkDirectoryType.ADAPTER.encodedSizeWithTag(6, value.project_dir_type)
        if (value.project_dir_custom != "") size += STRING.encodedSizeWithTag(7, value.project_dir_custom)
        // Nullable BOOL fields are counted whenever they are non-null, so false still costs bytes.
        // Under tag 32, false takes a 2-byte key plus 1 value byte, which lets a reader tell false
        // apart from absent.
        size += BOOL.encodedSizeWithTag(32, value.update_project_dir)
        if (value.tree_view_settings != null) size += TreeViewSettings.ADAPTER.encodedSizeWithTag(15, value.tree_view_settings)
        if (value.executor_word_wrap != false) size += BOOL.encodedSizeWithTag(8, value.executor_word_wrap)
        if (value.debug_menu != false) size += BOOL.encodedSizeWithTag(10, value.debug_menu)
        // Tag numbers 16 and above need a 2-byte key, so contact_name = "ab" costs 2 + 1 + 2 = 5
        // bytes.
        if (value.contact_name != "") size += STRING.encodedSizeWithTag(16, value.contact_name)
        if (value.contact_email != "") size += STRING.encodedSizeWithTag(17, value.contact_email)
        size += BOOL.encodedSizeWithTag(18, value.show_icons_in_menus)
        // An empty map adds 0; each entry is sized as a separate entry under tag 22.
        size += colorsAdapter.encodedSizeWithTag(22, value.colors)
        if (value.font_source_code != "") size += STRING.encodedSizeWithTag(23, value.font_source_code)
        if (value.max_tree_nodes != 0) size += INT32.encodedSizeWithTag(26, value.max_tree_nodes)
        if (value.export_settings != null) size += ExportSettings.ADAPTER.encodedSizeWithTag(27, value.export_settings)
        if (value.copy_settings != null) size += ExportSettings.ADAPTER.encodedSizeWithTag(28, value.copy_settings)
        if (value.export_copy_settings != null) size += ExportCopySettings.ADAPTER.encodedSizeWithTag(29, value.export_copy_settings)
        if (value.default_protoc_path_type != ProtocPathType.PATH_BUILTIN) size += ProtocPathType.ADAPTER.encodedSizeWithTag(30, value.default_protoc_path_type)
        if (value.default_protoc_path_custom != "") size += STRING.encodedSizeWithTag(31, value.default_protoc_path_custom)
        if (value.last_protoc_executable_dir != "") size += STRING.encodedSizeWithTag(33, value.last_protoc_executable_dir)
        if (value.last_license_dir != "") size += STRING.encodedSizeWithTag(34, value.last_license_dir)
        size += projectDirsAdapter.encodedSizeWithTag(35, value.project_dirs)
        return size
    }

    // Writes fields in the same order and under the same conditions as encodedSize, not in
    // tag-number order. decode accepts any order, so only agreement with encodedSize and with the
    // reverse encoder matters.
    override fun encode(writer: ProtoWriter, `value`: Userdata) {
        // A field equal to its proto3 default is not written, and decode starts from the same
        // default, so file_signature = 0L comes back as 0L after a round trip.
        if (value.file_signature != 0L) SFIXED64.encodeWithTag(writer, 1, value.file_signature)
        if (value.version != "") STRING.encodeWithTag(writer, 2, value.version)
        // No default check here: a null computer_id writes nothing, but 0L is written. Presence is
        // therefore kept across a round trip.
        SFIXED64.encodeWithTag(writer, 21, value.computer_id)
        if (value.license_file != ByteString.EMPTY) BYTES.encodeWithTag(writer, 9, value.license_file)
        if (value.license_message != "") STRING.encodeWithTag(writer, 11, value.license_message)
        BYTES.asRepeated().encodeWithTag(writer, 12, value.blocked_licenses)
        if (value.unlocked != false) BOOL.encodeWithTag(writer, 19, value.unlocked)
        if (value.verified_email != "") STRING.encodeWithTag(writer, 20, value.verified_email)
        if (value.update_message != "") STRING.encodeWithTag(writer, 13, value.update_message)
        RecentProject.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.recent_projects)
        if (value.project_dir_type != WorkDirectoryType.DEFAULT) WorkDirectoryType.ADAPTER.encodeWithTag(writer, 6, value.project_dir_type)
        if (value.project_dir_custom != "") STRING.encodeWithTag(writer, 7, value.project_dir_custom)
        // Like computer_id, a false value is written so that it decodes as false rather than null.
        BOOL.encodeWithTag(writer, 32, value.update_project_dir)
        if (value.tree_view_settings != null) TreeViewSettings.ADAPTER.encodeWithTag(writer, 15, value.tree_view_settings)
        if (value.executor_word_wrap != false) BOOL.encodeWithTag(writer, 8, value.executor_word_wrap)
        if (value.debug_menu != false) BOOL.encodeWithTag(writer, 10, value.debug_menu)
        if (value.contact_name != "") STRING.encodeWithTag(writer, 16, value.contact_name)
        if (value.contact_email != "") STRING.encodeWithTag(writer, 17, value.contact_email)
        BOOL.encodeWithTag(writer, 18, value.show_icons_in_menus)
        // Writes one length-delimited entry under tag 22 for each key/value pair; an empty map
        // writes nothing.
        colorsAdapter.encodeWithTag(writer, 22, value.colors)
        if (value.font_source_code != "") STRING.encodeWithTag(writer, 23, value.font_source_code)
        if (value.max_tree_nodes != 0) INT32.encodeWithTag(writer, 26, value.max_tree_nodes)
        if (value.export_settings != null) ExportSettings.ADAPTER.encodeWithTag(writer, 27, value.export_settings)
        if (value.copy_settings != null) ExportSettings.ADAPTER.encodeWithTag(writer, 28, value.copy_settings)
        if (value.export_copy_settings != null) ExportCopySettings.ADAPTER.encodeWithTag(writer, 29, value.export_copy_settings)
        if (value.default_protoc_path_type != ProtocPathType.PATH_BUILTIN) ProtocPathType.ADAPTER.encodeWithTag(writer, 30, value.default_protoc_path_type)
        if (value.default_protoc_path_custom != "") STRING.encodeWithTag(writer, 31, value.default_protoc_path_custom)
        if (value.last_protoc_executable_dir != "") STRING.encodeWithTag(writer, 33, value.last_protoc_executable_dir)
        if (value.last_license_dir != "") STRING.encodeWithTag(writer, 34, value.last_license_dir)
        projectDirsAdapter.encodeWithTag(writer, 35, value.project_dirs)
        // Unrecognized tags from an earlier decode are appended after all known fields as the raw
        // bytes they were read as.
        writer.writeBytes(value.unknownFields)
    }

    // ReverseProtoWriter builds the output from the end backwards, so this method makes the same
    // calls as the forward encode in exactly the opposite order. The bytes then come out identical
    // to encode(ProtoWriter, ...). When adding a field, add it to both methods at mirrored
    // positions and to encodedSize.
    override fun encode(writer: ReverseProtoWriter, `value`: Userdata) {
        // Written first here so that the unknown bytes end up last in the output, matching the
        // forward encoder.
        writer.writeBytes(value.unknownFields)
        projectDirsAdapter.encodeWithTag(writer, 35, value.project_dirs)
        if (value.last_license_dir != "") STRING.encodeWithTag(writer, 34, value.last_license_dir)
        if (value.last_protoc_executable_dir != "") STRING.encodeWithTag(writer, 33, value.last_protoc_executable_dir)
        if (value.default_protoc_path_custom != "") STRING.encodeWithTag(writer, 31, value.default_protoc_path_custom)
        if (value.default_protoc_path_type != ProtocPathType.PATH_BUILTIN) ProtocPathType.ADAPTER.encodeWithTag(writer, 30, value.default_protoc_path_type)
        if (value.export_copy_settings != null) ExportCopySettings.ADAPTER.encodeWithTag(writer, 29, value.export_copy_settings)
        if (value.copy_settings != null) ExportSettings.ADAPTER.encodeWithTag(writer, 28, value.copy_settings)
        if (value.export_settings != null) ExportSettings.ADAPTER.encodeWithTag(writer, 27, value.export_settings)
        if (value.max_tree_nodes != 0) INT32.encodeWithTag(writer, 26, value.max_tree_nodes)
        if (value.font_source_code != "") STRING.encodeWithTag(writer, 23, value.font_source_code)
        colorsAdapter.encodeWithTag(writer, 22, value.colors)
        BOOL.encodeWithTag(writer, 18, value.show_icons_in_menus)
        if (value.contact_email != "") STRING.encodeWithTag(writer, 17, value.contact_email)
        if (value.contact_name != "") STRING.encodeWithTag(writer, 16, value.contact_name)
        if (value.debug_menu != false) BOOL.encodeWithTag(writer, 10, value.debug_menu)
        if (value.executor_word_wrap != false) BOOL.encodeWithTag(writer, 8, value.executor_word_wrap)
        if (value.tree_view_settings != null) TreeViewSettings.ADAPTER.encodeWithTag(writer, 15, value.tree_view_settings)
        BOOL.encodeWithTag(writer, 32, value.update_project_dir)
        if (value.project_dir_custom != "") STRING.encodeWithTag(writer, 7, value.project_dir_custom)
        if (value.project_dir_type != WorkDirectoryType.DEFAULT) WorkDirectoryType.ADAPTER.encodeWithTag(writer, 6, value.project_dir_type)
        RecentProject.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.recent_projects)
        if (value.update_message != "") STRING.encodeWithTag(writer, 13, value.update_message)
        if (value.verified_email != "") STRING.encodeWithTag(writer, 20, value.verified_email)
        if (value.unlocked != false) BOOL.encodeWithTag(writer, 19, value.unlocked)
        BYTES.asRepeated().encodeWithTag(writer, 12, value.blocked_licenses)
        if (value.license_message != "") STRING.encodeWithTag(writer, 11, value.license_message)
        if (value.license_file != ByteString.EMPTY) BYTES.encodeWithTag(writer, 9, value.license_file)
        SFIXED64.encodeWithTag(writer, 21, value.computer_id)
        if (value.version != "") STRING.encodeWithTag(writer, 2, value.version)
        // Written last here, so tag 1 comes first in the output, as in the forward encode.
        if (value.file_signature != 0L) SFIXED64.encodeWithTag(writer, 1, value.file_signature)
    }

    // Starts every field at the same default the constructor uses, then overwrites or appends as
    // tags arrive. A scalar or message that appears twice keeps its last value, and an absent tag
    // keeps its default. The constructor runs once, at the end.
    override fun decode(reader: ProtoReader): Userdata {
        var file_signature: Long = 0L
        var version: String = ""
        var computer_id: Long? = null
        var license_file: ByteString = ByteString.EMPTY
        var license_message: String = ""
        // Repeated fields and maps use mutable collections here because each occurrence of their
        // tag adds to them rather than replacing them.
        val blocked_licenses: MutableList<ByteString> = mutableListOf<ByteString>()
        var unlocked: Boolean = false
        var verified_email: String = ""
        var update_message: String = ""
        val recent_projects: MutableList<RecentProject> = mutableListOf<RecentProject>()
        var project_dir_type: WorkDirectoryType = WorkDirectoryType.DEFAULT
        var project_dir_custom: String = ""
        var update_project_dir: Boolean? = null
        var tree_view_settings: TreeViewSettings? = null
        var executor_word_wrap: Boolean = false
        var debug_menu: Boolean = false
        var contact_name: String = ""
        var contact_email: String = ""
        var show_icons_in_menus: Boolean? = null
        val colors: MutableMap<Int, SavedColor> = mutableMapOf<Int, SavedColor>()
        var font_source_code: String = ""
        var max_tree_nodes: Int = 0
        var export_settings: ExportSettings? = null
        var copy_settings: ExportSettings? = null
        var export_copy_settings: ExportCopySettings? = null
        var default_protoc_path_type: ProtocPathType = ProtocPathType.PATH_BUILTIN
        var default_protoc_path_custom: String = ""
        var last_protoc_executable_dir: String = ""
        var last_license_dir: String = ""
        val project_dirs: MutableMap<String, ProjectDir> = mutableMapOf<String, ProjectDir>()
        // forEachTag calls the block once per tag in stream order and returns the bytes of every
        // tag passed to readUnknownField or addUnknownField, which become the message's
        // unknownFields.
        val unknownFields = reader.forEachTag { tag ->
        when (tag) {
            1 -> file_signature = SFIXED64.decode(reader)
            2 -> version = STRING.decode(reader)
            3 -> recent_projects.add(RecentProject.ADAPTER.decode(reader))
            // If the stored number has no WorkDirectoryType constant, the field stays at its
            // default and the raw number is kept as an unknown varint under the same tag.
            // Re-encoding then writes the number back, keeping it across a round trip.
            6 -> try { project_dir_type = WorkDirectoryType.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) {
                // e.value is the unrecognized enum number. It is recorded with VARINT encoding,
                // the wire type enums use, so it is written back in the same form.
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            7 -> project_dir_custom = STRING.decode(reader)
            8 -> executor_word_wrap = BOOL.decode(reader)
            9 -> license_file = BYTES.decode(reader)
            10 -> debug_menu = BOOL.decode(reader)
            11 -> license_message = STRING.decode(reader)
            // Each occurrence of tag 12 appends one element, so the list order follows the order
            // in the stream.
            12 -> blocked_licenses.add(BYTES.decode(reader))
            13 -> update_message = STRING.decode(reader)
            15 -> tree_view_settings = TreeViewSettings.ADAPTER.decode(reader)
            16 -> contact_name = STRING.decode(reader)
            17 -> contact_email = STRING.decode(reader)
            18 -> show_icons_in_menus = BOOL.decode(reader)
            19 -> unlocked = BOOL.decode(reader)
            20 -> verified_email = STRING.decode(reader)
            21 -> computer_id = SFIXED64.decode(reader)
            // Each tag 22 occurrence decodes as a one-entry map; putAll merges it, so a repeated
            // key keeps the value that appears later.
            22 -> colors.putAll(colorsAdapter.decode(reader))
            23 -> font_source_code = STRING.decode(reader)
            26 -> max_tree_nodes = INT32.decode(reader)
            27 -> export_settings = ExportSettings.ADAPTER.decode(reader)
            28 -> copy_settings = ExportSettings.ADAPTER.decode(reader)
            29 -> export_copy_settings = ExportCopySettings.ADAPTER.decode(reader)
            // Same fallback as tag 6: an unrecognized ProtocPathType number leaves PATH_BUILTIN in
            // place and is kept in unknownFields.
            30 -> try { default_protoc_path_type = ProtocPathType.ADAPTER.decode(reader) } catch (e: EnumConstantNotFoundException) {
                reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            31 -> default_protoc_path_custom = STRING.decode(reader)
            32 -> update_project_dir = BOOL.decode(reader)
            33 -> last_protoc_executable_dir = STRING.decode(reader)
            34 -> last_license_dir = STRING.decode(reader)
            // Tags missing from this list, for example 4, 5, 14, 24 and 25, fall to the else
            // branch and are kept as unknown fields.
            35 -> project_dirs.putAll(projectDirsAdapter.decode(reader))
        else -> reader.readUnknownField(tag)
        }
        }
        // The collected mutable lists and maps are passed in here and stored through
        // immutableCopyOf by the constructor.
        return Userdata(
            file_signature = file_signature,
            version = version,
            computer_id = computer_id,
            license_file = license_file,
            license_message = license_message,
            blocked_licenses = blocked_licenses,
            unlocked = unlocked,
            verified_email = verified_email,
            update_message = update_message,
            recent_projects = recent_projects,
            project_dir_type = project_dir_type,
            project_dir_custom = project_dir_custom,
            update_project_dir = update_project_dir,
            tree_view_settings = tree_view_settings,
            executor_word_wrap = executor_word_wrap,
            debug_menu = debug_menu,
            contact_name = contact_name,
            contact_email = contact_email,
            show_icons_in_menus = show_icons_in_menus,
            colors = colors,
            font_source_code = font_source_code,
            max_tree_nodes = max_tree_nodes,
            export_settings = export_settings,
            copy_settings = copy_settings,
            export_copy_settings = export_copy_settings,
            default_protoc_path_type = default_protoc_path_type,
            default_protoc_path_custom = default_protoc_path_custom,
            last_protoc_executable_dir = last_protoc_executable_dir,
            last_license_dir = last_license_dir,
            project_dirs = project_dirs,
            unknownFields = unknownFields
        )
    }

    // Returns a copy in which each nested message, list element and map value goes through its own
    // adapter's redact, and unknownFields is emptied. Every other field, including the plain
    // strings and byte strings, is carried over unchanged by copy. Null nested messages stay null
    // through the ?.let calls.
    override fun redact(`value`: Userdata): Userdata = value.copy(
            recent_projects = value.recent_projects.redactElements(RecentProject.ADAPTER),
            tree_view_settings = value.tree_view_settings?.let(TreeViewSettings.ADAPTER::redact),
            colors = value.colors.redactElements(SavedColor.ADAPTER),
            export_settings = value.export_settings?.let(ExportSettings.ADAPTER::redact),
            copy_settings = value.copy_settings?.let(ExportSettings.ADAPTER::redact),
            export_copy_settings = value.export_copy_settings?.let(ExportCopySettings.ADAPTER::redact),
            project_dirs = value.project_dirs.redactElements(ProjectDir.ADAPTER),
            unknownFields = ByteString.EMPTY
        )
    }
}
}
