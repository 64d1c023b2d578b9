package com.koushikdutta.vysor

import async.event.core.Pipe

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DummyNio {
    companion object {
        /**
         * Returns the object immediately, while a background job keeps calling drain() on it so its
         * data is consumed even though nothing else reads it.
         */
        fun create(): Pipe {
            val nio = Pipe {}
            // keep draining the nio in the background
            GlobalScope.launch(Dispatchers.Default, CoroutineStart.DEFAULT) {
                nio.drain()
            }
            return nio
        }
    }
}
