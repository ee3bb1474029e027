package app.export

/** Anything the documentation view can show: a file or one of its elements. */
interface FileDescriptorHolder

/** Base of the named elements of a descriptor: full name (without a leading dot) and source location. */
abstract class CodeGeneration(private val fullName: String, private var sourceInfo: SourceInfo?) : FileDescriptorHolder {
    fun getFullName() = fullName
    /**
     * The last dotted segment: "pkg.Outer.Inner" gives "Inner", and a name without dots is
     * returned whole.
     */
    fun getName() = fullName.substringAfterLast('.')
    fun getSourceInfo() = sourceInfo
    /**
     * Null unless a subclass overrides it.
     */
    open fun getAccessor(): KeyField? = null

    /**
     * The only way to change the location after construction.
     */
    internal fun setSourceInfo(info: SourceInfo?) {
        sourceInfo = info
    }

    override fun toString() = fullName
}

val CodeGeneration.fullName: String get() = getFullName()
val CodeGeneration.name: String get() = getName()
val CodeGeneration.sourceInfo: SourceInfo? get() = getSourceInfo()

/** Where an element is declared (line counted from 0) and the comments around it. */
class SourceInfo(
    private val file: FileDescriptor,
    private val line: Int,
    private val leadingComments: String?,
    private val trailingComments: String?,
) {
    fun getFile() = file
    fun getLine() = line
    fun getLeadingComments() = leadingComments
    fun getTrailingComments() = trailingComments
}
