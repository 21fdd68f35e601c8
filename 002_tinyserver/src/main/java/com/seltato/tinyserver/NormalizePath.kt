package com.seltato.tinyserver

/** [path] with one leading `/`, empty and `.` segments dropped and `..` resolved, never above the root. */
fun normalizePath(path: String): String {
    val parts = ArrayDeque<String>()
    // A `..` at the root is dropped, so "/../a" gives "/a"; an empty path gives "/".
    for (part in path.split('/')) when (part) {
        "", "." -> {}
        ".." -> parts.removeLastOrNull()
        else -> parts.addLast(part)
    }
    return parts.joinToString("/", "/")
}
