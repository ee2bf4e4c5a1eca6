/*
 * Provides five log levels, each taking a type parameter and a message, and every body is empty,
 * so the calls do nothing.
 */
package com.welvilia.appservices.client.util

/**
 * Logging facade; all levels are currently no-ops.
 */
object SiproLog {
    inline fun <reified T> d(message: String) {
    }

    inline fun <reified T> e(message: String) {
    }

    inline fun <reified T> i(message: String) {
    }

    inline fun <reified T> w(message: String) {
    }

    inline fun <reified T> v(message: String) {
    }
}
