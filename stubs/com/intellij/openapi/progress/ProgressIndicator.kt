// Stand-in for the host IDE's progress indicator of a background task.
package com.intellij.openapi.progress

open class ProgressIndicator
