package app.paths

import app.util.toPathOrNull
import java.nio.file.Path

/** The path this string names, or null if it is empty or invalid. */
fun String?.pathOf(): Path? = toPathOrNull(this)
