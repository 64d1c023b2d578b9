package com.koushikdutta.vysor

import b.a.a.a
import b.a.a.o0

import d.a.d0
import d.a.k0
import d.a.u0

import e.e.b.f_2

class DummyNio {
    companion object {
        /**
         * Returns the object immediately, while a background job keeps calling i() on it so its
         * data is consumed even though nothing else reads it.
         */
        fun create(): a {
            val nio = a {}
            // keep draining the nio in the background
            f_2.k(u0.e, k0.b, d0.DEFAULT, o0({
                nio.i()
            }, null))
            f_2.a().r(Unit)
            return nio
        }
    }
}
