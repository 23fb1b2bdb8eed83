package com.intellij.codeWithMe.platform

/** The endpoint a session connects to. */
class Endpoint
