// Stand-in for the host IDE's action event: the project an action was invoked in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
