/*
 * Holds a project's session users and on/off flag as reactive values that views can advise on. The
 * flag starts off, and getInstance takes the project's single service instance.
 */
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ReactiveList

/** The users of a project's session, and whether the session is on. One per project. */
class UserManager {
  val users = ReactiveList<RdUserModel>()

  val sessionEnabled = Property(false)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
  }
}
