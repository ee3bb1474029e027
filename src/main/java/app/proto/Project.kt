/*
 * Defines an immutable protobuf message that holds project settings (name, notes, version strings,
 * protoc and work-directory options, proto files, import paths and code-generation choices) along
 * with a list of Server values and a string-keyed map of Request values. The companion ADAPTER
 * turns a Project into wire bytes and back. encodedSize and the two encode methods write only
 * fields that differ from their proto3 defaults, and decode rebuilds a Project from fields in any
 * order. Bytes whose tags decode does not recognise, and enum numbers it cannot map, are kept in
 * unknownFields so that re-encoding carries them through. equals and hashCode cover every field
 * plus unknownFields, and copy is the way to derive a changed instance.
 */
package app.proto

import app.grpc.Request
import app.grpc.Server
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
 * Each constructor parameter has a proto3-style default (0L, empty string, false, PLAIN_TEXT,
 * DEFAULT, null or an empty collection), so Project() is the message with nothing set.
 * unknownFields is passed to the Message base class together with ADAPTER.
 */
class Project(
    val fileSignature: Long = 0L,
    val version: String = "",
    val minimumVersion: String = "",
    val treeViewSettings: TreeViewSettings? = null,
    val name: String = "",
    val notes: String = "",
    val notesFormat: NotesFormat = NotesFormat.PLAIN_TEXT,
    val fileDescriptorSet: ByteString? = null,
    servers: List<Server> = emptyList(),
    requests: Map<String, Request> = emptyMap(),
    val protocPathType: ProtocPathType? = null,
    val protocPathCustom: String = "",
    val workDirectoryType: WorkDirectoryType = WorkDirectoryType.DEFAULT,
    val workDirectoryCustom: String = "",
    protoFiles: List<String> = emptyList(),
    val importPathProtoFiles: Boolean = false,
    importPath: List<String> = emptyList(),
    val failOnWarnings: Boolean = false,
    val extraArguments: String = "",
    codeGeneration: List<CodeGeneration> = emptyList(),
    codeGenerationFiles: List<Boolean> = emptyList(),
    val codeGenerationExtraArguments: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Project, Nothing>(ADAPTER, unknownFields) {

  // Collections are stored as immutable copies of what the caller passed in.
  val servers: List<Server> = immutableCopyOf("servers", servers)

  val requests: Map<String, Request> = immutableCopyOf("requests", requests)

  val protoFiles: List<String> = immutableCopyOf("proto_files", protoFiles)

  val importPath: List<String> = immutableCopyOf("import_path", importPath)

  val codeGeneration: List<CodeGeneration> = immutableCopyOf("code_generation", codeGeneration)

  val codeGenerationFiles: List<Boolean> = immutableCopyOf("code_generation_files", codeGenerationFiles)

  // This message type has no builder; use copy() instead.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Two projects are equal only when every declared field and the retained unknownFields bytes all
   * match. A project decoded from bytes that carry an extra unrecognised field is therefore not
   * equal to one without it, even if all named fields agree. Lists compare by content and order.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Project) return false
    if (unknownFields != other.unknownFields) return false
    if (fileSignature != other.fileSignature) return false
    if (version != other.version) return false
    if (minimumVersion != other.minimumVersion) return false
    if (treeViewSettings != other.treeViewSettings) return false
    if (name != other.name) return false
    if (notes != other.notes) return false
    if (notesFormat != other.notesFormat) return false
    if (fileDescriptorSet != other.fileDescriptorSet) return false
    if (servers != other.servers) return false
    if (requests != other.requests) return false
    if (protocPathType != other.protocPathType) return false
    if (protocPathCustom != other.protocPathCustom) return false
    if (workDirectoryType != other.workDirectoryType) return false
    if (workDirectoryCustom != other.workDirectoryCustom) return false
    if (protoFiles != other.protoFiles) return false
    if (importPathProtoFiles != other.importPathProtoFiles) return false
    if (importPath != other.importPath) return false
    if (failOnWarnings != other.failOnWarnings) return false
    if (extraArguments != other.extraArguments) return false
    if (codeGeneration != other.codeGeneration) return false
    if (codeGenerationFiles != other.codeGenerationFiles) return false
    if (codeGenerationExtraArguments != other.codeGenerationExtraArguments) return false
    return true
  }

  /**
   * Folds unknownFields and then each field, in declaration order, with result * 37 + fieldHash;
   * nullable fields contribute 0 when null, and Int overflow simply wraps. Worked step: a running
   * value of 2 followed by a field hashing to 5 gives 2 * 37 + 5 = 79.
   */
  override fun hashCode(): Int {
    // super.hashCode is a cache slot in the Message base class, and 0 there means nothing is
    // cached yet. Caching holds because every field is a val and each collection passes through
    // immutableCopyOf, so the inputs to the hash do not change after construction.
    var result = super.hashCode
    // A hash that really works out to 0 cannot be told apart from the empty cache, so it is
    // recomputed on every call; the value returned is the same each time.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + fileSignature.hashCode()
      result = result * 37 + version.hashCode()
      result = result * 37 + minimumVersion.hashCode()
      result = result * 37 + (treeViewSettings?.hashCode() ?: 0)
      result = result * 37 + name.hashCode()
      result = result * 37 + notes.hashCode()
      result = result * 37 + notesFormat.hashCode()
      result = result * 37 + (fileDescriptorSet?.hashCode() ?: 0)
      result = result * 37 + servers.hashCode()
      result = result * 37 + requests.hashCode()
      result = result * 37 + (protocPathType?.hashCode() ?: 0)
      result = result * 37 + protocPathCustom.hashCode()
      result = result * 37 + workDirectoryType.hashCode()
      result = result * 37 + workDirectoryCustom.hashCode()
      result = result * 37 + protoFiles.hashCode()
      result = result * 37 + importPathProtoFiles.hashCode()
      result = result * 37 + importPath.hashCode()
      result = result * 37 + failOnWarnings.hashCode()
      result = result * 37 + extraArguments.hashCode()
      result = result * 37 + codeGeneration.hashCode()
      result = result * 37 + codeGenerationFiles.hashCode()
      result = result * 37 + codeGenerationExtraArguments.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Builds a summary using the proto field names, and plain strings go through sanitize. Nullable
   * fields that are null and collections that are empty are left out entirely. Scalars, booleans,
   * enums and strings are always printed, even at their defaults.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """file_signature=$fileSignature"""
    result += """version=${sanitize(version)}"""
    result += """minimum_version=${sanitize(minimumVersion)}"""
    if (treeViewSettings != null) result += """tree_view_settings=$treeViewSettings"""
    result += """name=${sanitize(name)}"""
    result += """notes=${sanitize(notes)}"""
    result += """notes_format=$notesFormat"""
    if (fileDescriptorSet != null) result += """file_descriptor_set=$fileDescriptorSet"""
    if (servers.isNotEmpty()) result += """servers=$servers"""
    if (requests.isNotEmpty()) result += """requests=$requests"""
    if (protocPathType != null) result += """protoc_path_type=$protocPathType"""
    result += """protoc_path_custom=${sanitize(protocPathCustom)}"""
    result += """work_directory_type=$workDirectoryType"""
    result += """work_directory_custom=${sanitize(workDirectoryCustom)}"""
    // The string lists are sanitized as a whole. servers and codeGeneration instead rely on their
    // elements' own toString.
    if (protoFiles.isNotEmpty()) result += """proto_files=${sanitize(protoFiles)}"""
    result += """import_path_proto_files=$importPathProtoFiles"""
    if (importPath.isNotEmpty()) result += """import_path=${sanitize(importPath)}"""
    result += """fail_on_warnings=$failOnWarnings"""
    result += """extra_arguments=${sanitize(extraArguments)}"""
    if (codeGeneration.isNotEmpty()) result += """code_generation=$codeGeneration"""
    if (codeGenerationFiles.isNotEmpty()) result += """code_generation_files=$codeGenerationFiles"""
    result += """code_generation_extra_arguments=${sanitize(codeGenerationExtraArguments)}"""
    // Example: a project with only name set still lists file_signature=0, every always-printed
    // field and name, joined by ", " inside Project{...}, but it has no servers= or requests=
    // part.
    return result.joinToString(prefix = "Project{", separator = ", ", postfix = "}")
  }

  /**
   * Returns a new Project with the given fields replaced and every other field, including
   * unknownFields, taken from this one. Unrecognised data therefore survives a copy unless it is
   * overridden. Collections passed here go through the same immutableCopyOf step as in any other
   * construction.
   */
  fun copy(
      fileSignature: Long = this.fileSignature,
      version: String = this.version,
      minimumVersion: String = this.minimumVersion,
      treeViewSettings: TreeViewSettings? = this.treeViewSettings,
      name: String = this.name,
      notes: String = this.notes,
      notesFormat: NotesFormat = this.notesFormat,
      fileDescriptorSet: ByteString? = this.fileDescriptorSet,
      servers: List<Server> = this.servers,
      requests: Map<String, Request> = this.requests,
      protocPathType: ProtocPathType? = this.protocPathType,
      protocPathCustom: String = this.protocPathCustom,
      workDirectoryType: WorkDirectoryType = this.workDirectoryType,
      workDirectoryCustom: String = this.workDirectoryCustom,
      protoFiles: List<String> = this.protoFiles,
      importPathProtoFiles: Boolean = this.importPathProtoFiles,
      importPath: List<String> = this.importPath,
      failOnWarnings: Boolean = this.failOnWarnings,
      extraArguments: String = this.extraArguments,
      codeGeneration: List<CodeGeneration> = this.codeGeneration,
      codeGenerationFiles: List<Boolean> = this.codeGenerationFiles,
      codeGenerationExtraArguments: String = this.codeGenerationExtraArguments,
      unknownFields: ByteString = this.unknownFields,
  ): Project = Project(fileSignature, version, minimumVersion, treeViewSettings, name, notes, notesFormat,
      fileDescriptorSet, servers, requests, protocPathType, protocPathCustom, workDirectoryType,
      workDirectoryCustom, protoFiles, importPathProtoFiles, importPath, failOnWarnings, extraArguments,
      codeGeneration, codeGenerationFiles, codeGenerationExtraArguments, unknownFields)

  /**
   * Holds the adapter shared by all Project instances; the same object is handed to Message in the
   * class header.
   */
  companion object {
    // @JvmField exposes ADAPTER to Java callers as a plain static field rather than through a
    // getter.
    @JvmField
    val ADAPTER: ProtoAdapter<Project> = object : ProtoAdapter<Project>(
      FieldEncoding.LENGTH_DELIMITED, 
      Project::class, 
      "type.googleapis.com/pb.Project", 
      Syntax.PROTO_3, 
      null, 
      "project.proto"
    ) {
      // Adapter for the string-keyed requests map, created on first use.
      private val requestsAdapter: ProtoAdapter<Map<String, Request>> by lazy {
        // Encodes each map entry as a nested entry with a string key and a Request value. This one
        // adapter serves sizing, both encoders and decode for tag 30.
        ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, Request.ADAPTER)
      }

      // Must skip exactly the same fields under exactly the same conditions as both encode
      // methods. When this message is nested, the returned size becomes its length prefix, and any
      // mismatch would make the prefix disagree with the bytes actually written.
      override fun encodedSize(value: Project): Int {
        var size = value.unknownFields.size
        // Worked size: tag 1 with the fixed64 wire type gives the one-byte key 9 (1 shl 3 or 1). A
        // non-zero signature therefore always costs 1 + 8 = 9 bytes, whatever its value.
        if (value.fileSignature != 0L) size += ProtoAdapter.SFIXED64.encodedSizeWithTag(1, value.fileSignature)
        if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(22, value.version)
        if (value.minimumVersion != "") size += ProtoAdapter.STRING.encodedSizeWithTag(23, value.minimumVersion)
        // Tags from 16 upward need a two-byte key. Tag 31 as length-delimited gives key 250, so
        // the nested settings cost 2 key bytes, a varint length and the nested bytes.
        if (value.treeViewSettings != null) size += TreeViewSettings.ADAPTER.encodedSizeWithTag(31, value.treeViewSettings)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(17, value.name)
        if (value.notes != "") size += ProtoAdapter.STRING.encodedSizeWithTag(20, value.notes)
        if (value.notesFormat != NotesFormat.PLAIN_TEXT) size += NotesFormat.ADAPTER.encodedSizeWithTag(21, value.notesFormat)
        // fileDescriptorSet and protocPathType are handed to their adapters without the null or
        // default check used for the neighbouring fields. What gets counted for them is therefore
        // left to those adapters, and a non-null protocPathType is included whatever constant it
        // holds.
        size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.fileDescriptorSet)
        // Repeated fields cost one key per element, so an empty list adds nothing.
        size += Server.ADAPTER.asRepeated().encodedSizeWithTag(28, value.servers)
        size += requestsAdapter.encodedSizeWithTag(30, value.requests)
        size += ProtocPathType.ADAPTER.encodedSizeWithTag(24, value.protocPathType)
        if (value.protocPathCustom != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.protocPathCustom)
        if (value.workDirectoryType != WorkDirectoryType.DEFAULT) size += WorkDirectoryType.ADAPTER.encodedSizeWithTag(14, value.workDirectoryType)
        if (value.workDirectoryCustom != "") size += ProtoAdapter.STRING.encodedSizeWithTag(15, value.workDirectoryCustom)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(10, value.protoFiles)
        if (value.importPathProtoFiles) size += ProtoAdapter.BOOL.encodedSizeWithTag(26, value.importPathProtoFiles)
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(11, value.importPath)
        // Booleans count only when true. Tag 32 as a varint gives key 256, which needs two varint
        // bytes, so a true flag costs 3 bytes.
        if (value.failOnWarnings) size += ProtoAdapter.BOOL.encodedSizeWithTag(32, value.failOnWarnings)
        if (value.extraArguments != "") size += ProtoAdapter.STRING.encodedSizeWithTag(13, value.extraArguments)
        size += CodeGeneration.ADAPTER.asRepeated().encodedSizeWithTag(12, value.codeGeneration)
        size += ProtoAdapter.BOOL.asRepeated().encodedSizeWithTag(25, value.codeGenerationFiles)
        if (value.codeGenerationExtraArguments != "") size += ProtoAdapter.STRING.encodedSizeWithTag(16, value.codeGenerationExtraArguments)
        return size
      }

      // Writes fields in the same order that encodedSize counts them, which is not tag order.
      // decode accepts any order. This order is kept in step with the reverse encoder so that both
      // produce the same bytes.
      override fun encode(writer: ProtoWriter, value: Project) {
        if (value.fileSignature != 0L) ProtoAdapter.SFIXED64.encodeWithTag(writer, 1, value.fileSignature)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 22, value.version)
        if (value.minimumVersion != "") ProtoAdapter.STRING.encodeWithTag(writer, 23, value.minimumVersion)
        if (value.treeViewSettings != null) TreeViewSettings.ADAPTER.encodeWithTag(writer, 31, value.treeViewSettings)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 17, value.name)
        if (value.notes != "") ProtoAdapter.STRING.encodeWithTag(writer, 20, value.notes)
        if (value.notesFormat != NotesFormat.PLAIN_TEXT) NotesFormat.ADAPTER.encodeWithTag(writer, 21, value.notesFormat)
        ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.fileDescriptorSet)
        Server.ADAPTER.asRepeated().encodeWithTag(writer, 28, value.servers)
        requestsAdapter.encodeWithTag(writer, 30, value.requests)
        ProtocPathType.ADAPTER.encodeWithTag(writer, 24, value.protocPathType)
        if (value.protocPathCustom != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.protocPathCustom)
        if (value.workDirectoryType != WorkDirectoryType.DEFAULT) WorkDirectoryType.ADAPTER.encodeWithTag(writer, 14, value.workDirectoryType)
        if (value.workDirectoryCustom != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.workDirectoryCustom)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 10, value.protoFiles)
        if (value.importPathProtoFiles) ProtoAdapter.BOOL.encodeWithTag(writer, 26, value.importPathProtoFiles)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 11, value.importPath)
        if (value.failOnWarnings) ProtoAdapter.BOOL.encodeWithTag(writer, 32, value.failOnWarnings)
        if (value.extraArguments != "") ProtoAdapter.STRING.encodeWithTag(writer, 13, value.extraArguments)
        CodeGeneration.ADAPTER.asRepeated().encodeWithTag(writer, 12, value.codeGeneration)
        ProtoAdapter.BOOL.asRepeated().encodeWithTag(writer, 25, value.codeGenerationFiles)
        if (value.codeGenerationExtraArguments != "") ProtoAdapter.STRING.encodeWithTag(writer, 16, value.codeGenerationExtraArguments)
        // Unknown fields go last, after all recognised ones, so bytes carried over from decode are
        // re-emitted at the end of the message.
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end toward the front, so fields are written
      // here in exactly the reverse of the forward encoder's order to give the same final byte
      // sequence. A field added to one encoder needs the mirrored position in the other.
      override fun encode(writer: ReverseProtoWriter, value: Project) {
        // Written first so that these bytes land last in the output, matching the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.codeGenerationExtraArguments != "") ProtoAdapter.STRING.encodeWithTag(writer, 16, value.codeGenerationExtraArguments)
        ProtoAdapter.BOOL.asRepeated().encodeWithTag(writer, 25, value.codeGenerationFiles)
        CodeGeneration.ADAPTER.asRepeated().encodeWithTag(writer, 12, value.codeGeneration)
        if (value.extraArguments != "") ProtoAdapter.STRING.encodeWithTag(writer, 13, value.extraArguments)
        if (value.failOnWarnings) ProtoAdapter.BOOL.encodeWithTag(writer, 32, value.failOnWarnings)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 11, value.importPath)
        if (value.importPathProtoFiles) ProtoAdapter.BOOL.encodeWithTag(writer, 26, value.importPathProtoFiles)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 10, value.protoFiles)
        if (value.workDirectoryCustom != "") ProtoAdapter.STRING.encodeWithTag(writer, 15, value.workDirectoryCustom)
        if (value.workDirectoryType != WorkDirectoryType.DEFAULT) WorkDirectoryType.ADAPTER.encodeWithTag(writer, 14, value.workDirectoryType)
        if (value.protocPathCustom != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.protocPathCustom)
        ProtocPathType.ADAPTER.encodeWithTag(writer, 24, value.protocPathType)
        requestsAdapter.encodeWithTag(writer, 30, value.requests)
        Server.ADAPTER.asRepeated().encodeWithTag(writer, 28, value.servers)
        ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.fileDescriptorSet)
        if (value.notesFormat != NotesFormat.PLAIN_TEXT) NotesFormat.ADAPTER.encodeWithTag(writer, 21, value.notesFormat)
        if (value.notes != "") ProtoAdapter.STRING.encodeWithTag(writer, 20, value.notes)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 17, value.name)
        if (value.treeViewSettings != null) TreeViewSettings.ADAPTER.encodeWithTag(writer, 31, value.treeViewSettings)
        if (value.minimumVersion != "") ProtoAdapter.STRING.encodeWithTag(writer, 23, value.minimumVersion)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 22, value.version)
        if (value.fileSignature != 0L) ProtoAdapter.SFIXED64.encodeWithTag(writer, 1, value.fileSignature)
      }

      // Starts every field at its proto3 default, then overwrites or appends as tags arrive, so
      // fields absent from the input keep those defaults. For a singular field that appears more
      // than once, the last occurrence wins.
      override fun decode(reader: ProtoReader): Project {
        var fileSignature = 0L
        var version = ""
        var minimumVersion = ""
        var treeViewSettings: TreeViewSettings? = null
        var name = ""
        var notes = ""
        var notesFormat = NotesFormat.PLAIN_TEXT
        var fileDescriptorSet: ByteString? = null
        val servers = mutableListOf<Server>()
        val requests = mutableMapOf<String, Request>()
        var protocPathType: ProtocPathType? = null
        var protocPathCustom = ""
        var workDirectoryType = WorkDirectoryType.DEFAULT
        var workDirectoryCustom = ""
        val protoFiles = mutableListOf<String>()
        var importPathProtoFiles = false
        val importPath = mutableListOf<String>()
        var failOnWarnings = false
        var extraArguments = ""
        val codeGeneration = mutableListOf<CodeGeneration>()
        val codeGenerationFiles = mutableListOf<Boolean>()
        var codeGenerationExtraArguments = ""
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields after the
        // loop. Between those two calls, the reader gathers every field recorded through
        // readUnknownField or addUnknownField.
        val token = reader.beginMessage()
        while (true) {
          // nextTag returns -1 once this message's bytes are used up, which ends the loop.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> fileSignature = ProtoAdapter.SFIXED64.decode(reader)
            22 -> version = ProtoAdapter.STRING.decode(reader)
            23 -> minimumVersion = ProtoAdapter.STRING.decode(reader)
            31 -> treeViewSettings = TreeViewSettings.ADAPTER.decode(reader)
            17 -> name = ProtoAdapter.STRING.decode(reader)
            20 -> notes = ProtoAdapter.STRING.decode(reader)
            // If the number has no matching constant (say 99), notesFormat stays PLAIN_TEXT and 99
            // is recorded as an unknown varint field under tag 21, so re-encoding writes it back
            // through unknownFields.
            21 -> try {
              notesFormat = NotesFormat.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> fileDescriptorSet = ProtoAdapter.BYTES.decode(reader)
            // Each occurrence of tag 28 holds one server, appended in arrival order, so the list
            // keeps wire order.
            28 -> servers += Server.ADAPTER.decode(reader)
            // Each occurrence of tag 30 holds one map entry, merged in by putAll. A key that
            // repeats keeps the value from its last entry.
            30 -> requests.putAll(requestsAdapter.decode(reader))
            // Same handling as tag 21, except that protocPathType stays null when the number is
            // not recognised.
            24 -> try {
              protocPathType = ProtocPathType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            9 -> protocPathCustom = ProtoAdapter.STRING.decode(reader)
            // Same handling as tag 21, except that workDirectoryType stays DEFAULT when the number
            // is not recognised.
            14 -> try {
              workDirectoryType = WorkDirectoryType.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            15 -> workDirectoryCustom = ProtoAdapter.STRING.decode(reader)
            // Tags 10 and 11 each append one string per occurrence, so paths keep their wire
            // order.
            10 -> protoFiles += ProtoAdapter.STRING.decode(reader)
            26 -> importPathProtoFiles = ProtoAdapter.BOOL.decode(reader)
            11 -> importPath += ProtoAdapter.STRING.decode(reader)
            32 -> failOnWarnings = ProtoAdapter.BOOL.decode(reader)
            13 -> extraArguments = ProtoAdapter.STRING.decode(reader)
            12 -> codeGeneration += CodeGeneration.ADAPTER.decode(reader)
            // Each occurrence of tag 25 appends one boolean. Nothing here ties the count to the
            // number of codeGeneration entries read.
            25 -> codeGenerationFiles += ProtoAdapter.BOOL.decode(reader)
            16 -> codeGenerationExtraArguments = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable collections built above are passed to the constructor, which stores them
        // through immutableCopyOf. endMessageAndGetUnknownFields is evaluated as the last
        // argument, after the loop has consumed the whole message.
        return Project(
            fileSignature = fileSignature,
            version = version,
            minimumVersion = minimumVersion,
            treeViewSettings = treeViewSettings,
            name = name,
            notes = notes,
            notesFormat = notesFormat,
            fileDescriptorSet = fileDescriptorSet,
            servers = servers,
            requests = requests,
            protocPathType = protocPathType,
            protocPathCustom = protocPathCustom,
            workDirectoryType = workDirectoryType,
            workDirectoryCustom = workDirectoryCustom,
            protoFiles = protoFiles,
            importPathProtoFiles = importPathProtoFiles,
            importPath = importPath,
            failOnWarnings = failOnWarnings,
            extraArguments = extraArguments,
            codeGeneration = codeGeneration,
            codeGenerationFiles = codeGenerationFiles,
            codeGenerationExtraArguments = codeGenerationExtraArguments,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Copies the project, replacing each nested message value (tree-view settings, every server,
      // every request value and every code-generation element) with its own adapter's redacted
      // form and emptying unknownFields. Strings, booleans, enums, fileDescriptorSet and the
      // string lists carry over as they are, and a null treeViewSettings stays null.
      override fun redact(value: Project): Project = value.copy(
        treeViewSettings = value.treeViewSettings?.let { TreeViewSettings.ADAPTER.redact(it) },
        servers = value.servers.redactElements(Server.ADAPTER),
        requests = value.requests.redactElements(Request.ADAPTER),
        codeGeneration = value.codeGeneration.redactElements(CodeGeneration.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
