/*
 * Returns the receiver if non-null; otherwise runs block and returns its result.
 */
package com.zalrezo.t_sox.utils

inline fun <R> R?.otherwise(block: () -> R): R {
    return this ?: block()
}
