package com.bradania.zotero.linked

/**
 * An injectable directory lister. [list] receives a base-relative path
 * (`""` for the root, otherwise `/`-joined ORIGINAL-case components) and
 * returns its children, or `null` when the directory cannot be listed;
 * the resolver then treats every name under it as not found.
 */
fun interface DirectoryLister {
    class Child(val name: String, val isDirectory: Boolean) {
        /**
         * Omits the name, so a logged Child shows only whether it is a directory.
         */
        override fun toString(): String = "Child(${if (isDirectory) "directory" else "file"})"
    }
    fun list(relativeDir: String): List<Child>?
}
