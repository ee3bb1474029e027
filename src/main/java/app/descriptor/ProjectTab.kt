/*
 * Shows a project in a tab and saves it shortly after edits: when modified turns true, a
 * one-second single-shot timer starts and its timeout saves the project through the workspace.
 * Compile and generate first select their page in the tree, then run it. Closing the tab stops the
 * timer and saves at once.
 */
package app.descriptor

import app.license.AppContext
import app.ui.Compile
import app.ui.DocumentTab
import app.ui.Generate
import framework.Action
import framework.onSignal
import io.qt.core.QTimer
import io.qt.widgets.QWidget
import java.nio.file.Path

/** The tab of an open project: the tree and the page of the selected node; saved shortly after every change. */
class ProjectTab(private val project: Project) : DocumentTab(), Compile, Generate {
    val splitter: DescriptorSplitter
    private val saveTimer = QTimer()

    override val actionCompile = Action {
        splitter.selectCompilerAction.trigger()
        splitter.compilerPage.compileAction().trigger()
    }

    override val actionGenerateCode = Action {
        splitter.tree.clearAndSelect(splitter.projectModel.codeNode)
        splitter.codeGenerationPage.generate()
    }

    init {
        // The splitter must exist before descriptorLoader points at it.
        splitter = DescriptorSplitter(this, project)
        widget = splitter
        // From here on, compiled descriptors go to the splitter rather than straight to
        // Project.applyDescriptor.
        project.descriptorLoader = splitter::loadFileDescriptor
        saveTimer.setSingleShot(true)
        saveTimer.setInterval(1000)
        saveTimer.timeout.onSignal { AppContext.workspace.projects.save(project, false) }
        project.name.observe { text = it }
        project.modified.observe { changed ->
            modified = changed
            if (changed) saveTimer.start()
        }
    }

    fun getProject() = project
    fun dialogParent(): QWidget = widget

    override val projectInfo: Project get() = project
    override val folderPath: Path get() = project.file?.toAbsolutePath()?.parent ?: super.folderPath

    override fun closeTab() {
        // Stopping first keeps a pending timed save from running after the close has already
        // saved.
        saveTimer.stop()
        AppContext.workspace.projects.save(project, false)
        super.closeTab()
    }
}
