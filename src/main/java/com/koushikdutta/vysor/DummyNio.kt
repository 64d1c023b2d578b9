package com.koushikdutta.vysor

import b.a.a.a

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DummyNio {
    companion object {
        /**
         * Returns the object immediately, while a background job keeps calling i() on it so its
         * data is consumed even though nothing else reads it.
         */
        fun create(): a {
            val nio = a {}
            // keep draining the nio in the background
            GlobalScope.launch(Dispatchers.Default, CoroutineStart.DEFAULT) {
                nio.i()
            }
            return nio
        }
    }
}
