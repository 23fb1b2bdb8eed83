// Small working replacement for the rd framework's platform lifetimes: a project's and the application's lifetime.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = lifetimeDefinition

val Application.lifetime: Lifetime get() = lifetimeDefinition
