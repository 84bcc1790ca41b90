/*
 * Gson exclusion strategy that keeps every class but skips any field carrying Exclude; a null
 * field attribute is kept.
 */
package xyz.ralvorix.sdk.util

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

class ExcludeAnnotationStrategy: ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false
    }

    override fun shouldSkipField(f: FieldAttributes?): Boolean {
        return f?.getAnnotation(Exclude::class.java) != null

    }

}
