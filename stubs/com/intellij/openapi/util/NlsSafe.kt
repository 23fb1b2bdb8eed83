// Stand-in for the host IDE's annotation of texts that need no translation.
package com.intellij.openapi.util

@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class NlsSafe
