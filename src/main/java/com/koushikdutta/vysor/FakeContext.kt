package com.koushikdutta.vysor

import android.app.ActivityThread
import android.content.ContextWrapper

// The system context, for the framework classes that the daemon builds around a Context.
class FakeContext : ContextWrapper((ActivityThread.currentActivityThread() ?: ActivityThread.systemMain()).systemContext)
