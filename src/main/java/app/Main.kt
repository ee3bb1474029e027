/*
 * Starts the application: sets up Qt and the host, installs the crash handler, loads the user
 * data, ties the palette and menu-icon settings to Qt, then shows the project window and runs the
 * event loop. After the loop ends, it saves the colours, shuts Qt down and exits with the loop's
 * code.
 */
package app

import app.license.AppContext
import app.ui.CrashReporter
import app.ui.ProjectService
import app.ui.Registry
import framework.AppHost
import framework.onSignal
import io.qt.core.QCoreApplication
import io.qt.core.Qt
import io.qt.gui.QGuiApplication
import io.qt.widgets.QApplication

/** The program's start: Qt, the crash reporter, the user's data, the main window, then Qt's event loop. */
fun main(args: Array<String>) {
    QApplication.initialize(args)
    AppHost.install()
    // This is installed before AppContext.start, so an exception thrown while loading the user
    // data reaches the crash reporter.
    Thread.setDefaultUncaughtExceptionHandler(CrashReporter::reportCrash)
    AppContext.start()
    Registry.followPalette()
    QGuiApplication.styleHints()!!.colorSchemeChanged.onSignal { Registry.followPalette() }
    AppContext.settings().showIconsSetting.observe { shown ->
        QCoreApplication.setAttribute(Qt.ApplicationAttribute.AA_DontShowIconsInMenus, !shown)
    }
    val window = ProjectService()
    window.openStartTabs()
    window.show()
    val code = QApplication.exec()
    // This runs only after exec returns, so colour changes made during the session are written to
    // the user data before Qt shuts down.
    AppContext.settings().colors.set(Registry.colorSettings.exportSavedData())
    QApplication.shutdown()
    System.exit(code)
}
