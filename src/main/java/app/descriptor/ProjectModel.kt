package app.descriptor

import app.export.DescriptorWrapper
import app.export.EnumDescriptor
import app.export.FileDescriptor
import app.export.MethodDescriptor
import app.export.ProtoType
import app.export.ServiceDescriptor
import framework.BaseNode
import io.qt.gui.QIcon
import server.RequestBuilder
import server.ServerModel

/** A node of the project tree: a title, a key that finds it again, and an icon. */
abstract class ProjectTreeNode : BaseNode() {
    abstract fun getTitle(): String
    abstract fun getKey(): String
    open fun getIcon(): QIcon? = null

    override fun titleAt(i: Int) = getTitle()
    override fun iconAt(i: Int) = getIcon()
}

typealias BaseModel = ProjectTreeNode

val ProjectTreeNode.key: String get() = getKey()

open class BlankNode(private val title: String, private val key: String) : ProjectTreeNode() {
    override fun getTitle() = title
    override fun getKey() = key
}

class ProjectNode(private val project: Project) : ProjectTreeNode() {
    override fun getTitle() = project.name.get().ifEmpty { "Project" }
    override fun getKey() = "project"
}

/** The compiler page's node. */
class EditorNode : BlankNode("Compile Proto Files", "compiler")

/** The code generation page's node. */
class FileNode : BlankNode("Generate Code", "code-generation")

/** The descriptor's root; the grouping levels of the tree options are below it. */
class StructNode(val project: Project) : BlankNode("Descriptor", "descriptor") {
    fun descriptor() = project.descriptor().get()
}

class StatsNode(val project: Project) : BlankNode("Statistics", "statistics")

/** The servers' root. */
class RootNode : BlankNode("Servers", "servers") {
    @Suppress("UNCHECKED_CAST")
    val servers: List<ServerModel> get() = children as List<ServerModel>
    val hasServers get() = childCount > 0
}

class FileDocNode(val fileDescriptor: FileDescriptor) : BlankNode(fileDescriptor.getPath(), "file-" + fileDescriptor.getPath())

class MessageNode(val descriptor: ProtoType) : BlankNode(descriptor.getName(), "message-" + descriptor.getFullName())

class EnumNode(val descriptor: EnumDescriptor) : BlankNode(descriptor.getName(), "enum-" + descriptor.getFullName())

class ServiceNode(val descriptor: ServiceDescriptor) : BlankNode(descriptor.getName(), "service-" + descriptor.getFullName())

/** A method of a service: the page to edit and send its request. */
class ServiceGroupNode(private val project: Project, val method: MethodDescriptor) :
    BlankNode(method.getName(), "method-" + method.getFullName()) {
    private val builder = lazy { RequestBuilder(method, project.requests.get()[method.getFullName()]) }
    val requestBuilder: RequestBuilder get() = builder.value

    /** Keeps the request in the project once its page has been shown. */
    fun saveRequest() {
        if (builder.isInitialized()) project.saveRequest(requestBuilder.getMethod().getFullName(), requestBuilder.buildRequest())
    }
}

/** Receives the structural changes of a [ProjectModel] before and after they happen (the Qt item model). */
interface ModelListener {
    fun beginInsert(parent: BaseNode, index: Int)
    fun endInsert()
    fun beginRemove(parent: BaseNode, index: Int)
    fun endRemove()
    fun beginMove(parent: BaseNode, from: Int, to: Int)
    fun endMove()
    fun beginReset()
    fun endReset()
}

/** The project tree: project, compiler, descriptor (grouped as the tree options say), statistics, code generation, servers. */
class ProjectModel(private val project: Project) {
    val root = BlankNode("", "")
    val projectNode = ProjectNode(project)
    val editorNode = EditorNode()
    val treeRoot = StructNode(project)
    val statsNode = StatsNode(project)
    val codeNode = FileNode()
    val serverRoot = project.serverList.root
    val defaultNode: ProjectTreeNode get() = projectNode
    var listener: ModelListener? = null

    init {
        for (node in listOf(projectNode, editorNode, treeRoot, statsNode, codeNode, serverRoot)) root.addChild(node)
        buildDescriptor()
        project.descriptorSet.changed.connect { rebuild() }
        project.treeOptions.changed.connect { rebuild() }
        project.name.changed.connect { projectNode.titleChanged() }
    }

    private fun rebuild() {
        project.saveRequests()
        listener?.beginReset()
        buildDescriptor()
        listener?.endReset()
    }

    private fun buildDescriptor() {
        treeRoot.clearChildren()
        val descriptor: DescriptorWrapper = project.descriptorSet.get() ?: return
        val options = project.treeOptions.get()
        val files = descriptor.files()
        if (options.groupByPackage) {
            for ((pkg, inPackage) in files.groupBy { it.getPackageName() }.toSortedMap()) {
                val node = BlankNode(pkg.ifEmpty { "(no package)" }, "package-$pkg")
                treeRoot.addChild(node)
                addFiles(node, inPackage, options.groupByFile)
            }
        } else {
            addFiles(treeRoot, files, options.groupByFile)
        }
    }

    private fun addFiles(parent: BaseNode, files: List<FileDescriptor>, byFile: Boolean) {
        for (file in files) {
            val target = if (byFile) FileDocNode(file).also { parent.addChild(it) } else parent
            file.getMessageTypes().forEach { target.addChild(messageNode(it)) }
            file.getEnumTypes().forEach { target.addChild(EnumNode(it)) }
            for (service in file.getServices()) {
                target.addChild(ServiceNode(service).also { node ->
                    service.getMethods().forEach { node.addChild(ServiceGroupNode(project, it)) }
                })
            }
        }
    }

    private fun messageNode(type: ProtoType): MessageNode = MessageNode(type).also { node ->
        type.getNestedTypes().filter { !it.isMapEntry() }.forEach { node.addChild(messageNode(it)) }
        type.getEnumTypes().forEach { node.addChild(EnumNode(it)) }
    }

    /** Every node of the tree with its key. */
    fun nodes(): Map<String, ProjectTreeNode> = buildMap {
        root.visit { if (it is ProjectTreeNode && it !== root) putIfAbsent(it.getKey(), it) }
    }
}

/** Holds the project's tree model for its views. */
class TreeStore(project: Project) {
    val model = ProjectModel(project)
}

/** The project's servers, children of the servers' root node. */
class ServerList(private val project: Project) {
    val root = RootNode()
    val servers get() = root.servers
    val size get() = root.childCount

    private val listener get() = project.treeStore.model.listener

    fun add(server: ServerModel, index: Int = size) {
        listener?.beginInsert(root, index)
        root.addChild(server, index)
        listener?.endInsert()
        project.reportChange()
    }

    /** Moves a server with Qt's moveRows convention: [to] is the row before which it goes, counted before the move. */
    fun move(from: Int, to: Int) {
        if (from !in 0 until size || to !in 0..size || to == from || to == from + 1) return
        listener?.beginMove(root, from, to)
        val server = root.removeChild(from)
        root.addChild(server, if (to > from) to - 1 else to)
        listener?.endMove()
        project.reportChange()
    }

    fun removeAt(index: Int) {
        listener?.beginRemove(root, index)
        root.removeChild(index)
        listener?.endRemove()
        project.reportChange()
    }
}
