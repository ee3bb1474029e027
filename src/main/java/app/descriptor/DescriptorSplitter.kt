/*
 * Shows the project tree on the left of a splitter and, on the right, the editor or documentation
 * widget that matches the selected tree node. Each selection change goes through onNodeSelected,
 * which picks or creates the widget, records the node's key in project.lastSelectedKey, notifies
 * observers and sets which server actions are enabled. The server actions and dialogs edit
 * project.serverList and then reselect a node so that the right pane follows. When the node lookup
 * is rebuilt, restoreSelection finds the remembered key again, and when the splitter is destroyed
 * that key is saved with the project.
 */
package app.descriptor

import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import io.qt.widgets.QSplitter
import io.qt.widgets.QWidget
import java.util.Arrays
import app.ui.ActionHost
import app.ui.DialogBuilder
import app.ui.ExportSource
import app.ui.Icons
import app.ui.Notifier
import app.ui.NodeLookup
import app.ui.ProjectModelContract
import app.ui.QObjectConnectable
import app.ui.NewFileSource
import app.ui.Registry
import app.ui.showMessage
import app.export.DescriptorWrapper
import app.export.validateDescriptorSet
import app.license.AppContext
import widgets.BaseWidget
import widgets.addLabel
import framework.Action
import framework.BaseNode
import framework.Dispatcher
import framework.connectSlot
import framework.connectToQObject
import framework.runLater
import framework.updateFunction
import server.ActionBarWidget
import server.RequestBuilder
import server.ServerFormWidget
import server.ServerModel
import server.ServiceWidget
import server.StructPage

/**
 * Splitter that contains the tree view on the left and a detail editor on
 * the right. Different widgets (document viewer, server form, etc.) are
 * displayed depending on the selected tree node.
 */
class DescriptorSplitter(
    val tab: ProjectTab,
    val project: Project,
) : QSplitter(), ProjectModelContract,
    QObjectConnectable,
    ActionHost,
    NewFileSource,
    ExportSource {

    override val observers = Notifier()

    // --- Sub-widgets (lazy) ---
    val codeGenerationPage by lazy { FileEditor(this) }
    /**
     * Each page is built on the first selection of a node type that needs it and is then reused.
     * docPane is shared by enum, service and file-documentation nodes.
     */
    val compilerPage by lazy { ProtoCompilerPage(this) }
    val projectPage by lazy { ProjectEditor(this) }
    val docView by lazy { DocView(this) }
    val docPane by lazy { DocPane(this) }
    val serversPage by lazy { ActionBarWidget(this) }
    val statisticsView by lazy { FileView(this) }
    val descriptorPage by lazy { StructPage(this) }

    // Server/service form widgets, keyed by their model
    private val serverWidgets = mutableMapOf<ServerModel, ServerFormWidget>()
    private val serviceWidgets = mutableMapOf<RequestBuilder, ServiceWidget>()

    // --- Model and tree ---
    private val treeStore = project.treeStore
    val projectModel: ProjectModel = treeStore.model
    val tree = ProtoTree(this, treeStore)
    private val nodeLookup = NodeLookup(tree)
    private val contentHolder = BaseWidget<QWidget>()

    // --- Actions ---
    override val selectCompilerAction = Action(true) {
        tree.clearAndSelect(projectModel.editorNode)
        project.editorShown.emit(compilerPage.editor)
    }
    override val selectFirstAction = Action(true) {
        tree.clearAndSelect(projectModel.projectNode)
        project.projectEditorShown.emit(projectPage.editor)
    }
    /**
     * Inserts the copy directly after the selected server and then selects it. The cast assumes a
     * ServerModel is selected, which onNodeSelected enforces by enabling this action only for
     * server nodes.
     */
    override val duplicateServerAction = Action {
        val current = tree.selectedNode.get() as ServerModel
        val newServer = current.copy()
        project.serverList.add(newServer, current.index + 1)
        tree.clearAndSelect(newServer)
    }
    override val moveUpAction: Action = Action {
        val idx = tree.selectedNode.get()!!.index
        project.serverList.move(idx, idx - 1)
        // After the move the server sits at idx - 1, so Up is disabled once it reaches index 0.
        // For example, moving from 1 to 0 disables Up.
        enabled.set(idx != 1)
        moveDownAction.enabled.set(true)
    }
    override val moveDownAction: Action = Action {
        val idx = tree.selectedNode.get()!!.index
        project.serverList.move(idx, idx + 2)
        moveUpAction.enabled.set(true)
        // With 4 servers, moving down from index 2 leaves the server at index 3. Down is then
        // disabled because 2 + 2 equals the child count of 4.
        enabled.set(idx + 2 != projectModel.serverRoot.childCount)
    }

    init {
        // Selection changes drive the right pane through onNodeSelected.
        tree.setBlockDeselect(true)
        tree.selectedNode.changed.connect { onNodeSelected(it) }

        val options = project.treeOptions.get()
        var groupLevels = 0
        // Each grouping option adds one tree level to expand, so turning on both opens two levels.
        if (options.groupByFile) groupLevels++
        if (options.groupByPackage) groupLevels++
        tree.expand(projectModel.treeRoot, groupLevels)

        // Whenever the node lookup's nodes are updated, the selection is looked up again by key.
        updateFunction(Dispatcher.of(nodeLookup.nodes.updated)) {
            restoreSelection()
        }

        Registry.styleChanged.connectToQObject(tree) {
            delayLayout()
        }

        setChildrenCollapsible(false)
        addWidget(tree)
        addWidget(contentHolder)
        contentHolder.setMinimumWidth(800)
        // The sizes are set in a deferred call instead of in the constructor. For example, a
        // column hint of 250 gives w = 300 + 30 = 330, and a width of 1200 splits into 330 and
        // 870.
        runLater {
            // set initial sizes
            val w = Integer.max(tree.sizeHintForColumn(0), 300) + 30
            setSizes(listOf(w, width() - w))
        }

        // Stores the selected node's key and saves the project, so that restoreSelection can find
        // that node in the next session.
        destroyed.connectSlot {
            val node = tree.selectedNode.get() as ProjectTreeNode?
            if (node != null) {
                project.lastSelectedKey = node.key
                AppContext.workspace.projects.save(project, false)
            }
        }
    }

    /**
     * By default the new server goes after every existing server. Selecting it runs
     * onNodeSelected, and the deferred cast relies on that call having made a ServerFormWidget the
     * pane's content.
     */
    fun addServer(index: Int = projectModel.serverRoot.servers.size) {
        val server = ServerModel(project)
        project.serverList.add(server, index)
        tree.show(server)
        tree.clearAndSelect(server)
        runLater { (contentHolder.content as ServerFormWidget).focusNameField() }
    }

    fun selectByName(fullName: String) {
        // Search for the node by name across all node types
        val prefixes = listOf("message-", "enum-", "service-", "method-")
        var node: BaseNode? = null
        // The prefixes are tried in order and the first match wins, so "Foo" is looked up as
        // "message-Foo" first, then as "enum-Foo", and so on. If nothing matches, the selection
        // stays unchanged.
        for (prefix in prefixes) {
            node = nodeLookup.find(prefix + fullName)
            if (node != null) break
        }
        if (node != null) {
            tree.clearAndSelect(node)
            tree.scrollTo(node)
        }
    }

    fun loadFileDescriptor(bytes: ByteArray, parsed: FileDescriptorSet) {
        try {
            // Validation runs before any state changes, so a set that fails with ParseException
            // leaves the project untouched and shows the error instead. Bytes that are equal to
            // the current ones leave both properties as they are.
            validateDescriptorSet(parsed)
            val wrapper = DescriptorWrapper(parsed)
            if (!Arrays.equals(project.descriptorBytes.get(), bytes)) {
                project.descriptorBytes.set(bytes)
                project.descriptorSet.set(wrapper)
            }
        } catch (e: ParseException) {
            showMessage(tab.widget, Icons.error, e.title, e.message!!, true)
        }
    }

    fun confirmDeleteServer() {
        val dialog = DialogBuilder(tab.widget)
        dialog.setWindowTitle("Delete Server")
        dialog.setHeaderIcon(Icons.warning)
        dialog.build {
            addLabel("Are you sure you want to delete this server?")
        }
        dialog.addButton(Icons.delete, "Delete") {
            val serverRoot = projectModel.serverRoot
            val server = tree.selectedNode.get() as ServerModel
            val idx = server.index
            project.serverList.removeAt(server.index)
            serverWidgets.remove(server)
            // Chooses what to select after the removal: the server root when none are left, the
            // server that moved into slot 0 when the first one was deleted, and otherwise the
            // previous server. For example, deleting index 2 selects index 1.
            val node = if (!serverRoot.hasServers) serverRoot
            else if (idx == 0) serverRoot.servers[0]
            else serverRoot.servers[idx - 1]
            tree.clearAndSelect(node)
            project.markModified()
        }
        dialog.addCancelButton()
        dialog.show()
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private fun onNodeSelected(selected: BaseNode?) {
        val node = selected as ProjectTreeNode?
        if (node != null) project.lastSelectedKey = node.key

        // Each node type maps to one page. Documentation pages are filled with the node's
        // descriptor before they are returned. A blank node or no selection clears the pane, and
        // any other node type throws.
        val widget: QWidget? = if (node is FileNode) {
            codeGenerationPage
        } else if (node is EditorNode) {
            compilerPage
        } else if (node is ProjectNode) {
            projectPage
        } else if (node is RootNode) {
            serversPage
        } else if (node is ServerModel) {
            serverWidgets.getOrPut(node) {
                ServerFormWidget(this, node)
            }
        } else if (node is ServiceGroupNode) {
            serviceWidgets.getOrPut(node.requestBuilder) {
                ServiceWidget(this, node.requestBuilder)
            }
        } else if (node is EnumNode) {
            docPane.show("Enum documentation:", node.descriptor)
            docPane
        } else if (node is MessageNode) {
            docView.show(node.descriptor)
            docView
        } else if (node is ServiceNode) {
            docPane.show("Service documentation:", node.descriptor)
            docPane
        } else if (node is StructNode) {
            descriptorPage.show(node)
            descriptorPage
        } else if (node is FileDocNode) {
            docPane.show("File documentation:", node.fileDescriptor)
            docPane
        } else if (node is StatsNode) {
            statisticsView
        } else if (node is BlankNode) {
            null
        } else if (node == null) {
            null
        } else {
            throw RuntimeException()
        }

        contentHolder.content = widget
        // Observers receive the lookup and the widget that is now shown, or null when the pane was
        // cleared.
        observers.update(nodeLookup, contentHolder.content)

        tree.deleteServerAction.enabled.set(node is ServerModel)
        duplicateServerAction.enabled.set(node is ServerModel)
        // Up and Down follow the server's position: Up is disabled at index 0 and Down at the last
        // child of the parent.
        moveUpAction.enabled.set(node is ServerModel && node.index != 0)
        moveDownAction.enabled.set(node is ServerModel && node.index != node.parent!!.childCount - 1)
    }

    private fun restoreSelection() {
        // a rebuild clears Qt's selection silently: the node still held is the one to find again, by its key now
        (tree.selectedNode.get() as ProjectTreeNode?)?.let { project.lastSelectedKey = it.key }
        val name = project.lastSelectedKey
        // The default node is used when no key was recorded or when the key no longer matches any
        // node.
        val node = if (name == null) projectModel.defaultNode
        else nodeLookup.find(name) ?: projectModel.defaultNode
        tree.select(node)
        tree.scrollTo(node)
    }
}
