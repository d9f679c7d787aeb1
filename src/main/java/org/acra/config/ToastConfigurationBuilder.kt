package org.acra.config

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlin.properties.Delegates

/**
 * Builder for toast sending options.
 *
 */
class ToastConfigurationBuilder {

    /**
     * One bit per constructor parameter; a set bit means the parameter keeps its default value.
     */
    private var _defaultsBitField0: Int = -1

    /**
     * Any assignment, even of null, clears bit 0 (mask 1), so build passes this value instead of
     * the declared default; -1 starts with every bit set.
     */
    var enabled: Boolean? by Delegates.observable(null) { _, _, _ -> _defaultsBitField0 = _defaultsBitField0 and 1.inv() }

    /**
     * The text message of the toast.
     */
    var text: String? = null

    /**
     * The length of the displayed toast.
     */
    var length: Int? by Delegates.observable(null) { _, _, _ -> _defaultsBitField0 = _defaultsBitField0 and 4.inv() }

    /**
     * Set whether this toast should be enabled or not.
     *
     * @param enabled `true` to enable the toast.
     * @see {@link #withText(String)}
     * @see {@link #withLength(int)}
     * @return The Builder instance for method chaining.
     */
    fun withEnabled(enabled: Boolean): ToastConfigurationBuilder {
        this.enabled = enabled
        return this
    }

    /**
     * Set the text you want to toast.
     *
     * @param text The text to be viewed in the toast.
     * @see {@link #withLength(int)}
     * @see {@link #withEnabled(boolean)}
     * @return The Builder instance for method chaining.
     */
    fun withText(text: String): ToastConfigurationBuilder {
        this.text = text
        return this
    }

    /**
     * Set the toast length.
     *
     * @param length The length or duration of the toast.
     * @see {@link #withText(String)}
     * @see {@link #withEnabled(boolean)}
     * @return The Builder instance for method chaining.
     */
    fun withLength(length: Int): ToastConfigurationBuilder {
        // Goes through the observable delegate, which clears bit 2 (mask 4), so the given length
        // overrides the default.
        this.length = length
        return this
    }

    /**
     * Builds the final ACRA ToastConfiguration.
     *
     * @return ToastConfiguration
     */
    fun build(): ToastConfiguration {
        // Copied to a local because a mutable property cannot be smart-cast; after the check the
        // local is known to be non-null.
        val text = text
        // Text has no default, so build throws IllegalStateException until text is assigned.
        checkNotNull(text) { "text must be assigned." }
        // The synthetic defaults constructor applies default values for every parameter whose bit is still set
        return ToastConfiguration::class.java.getConstructor(
            Boolean::class.javaPrimitiveType,
            String::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            DefaultConstructorMarker::class.java
        ).newInstance(enabled ?: false, text, length ?: 0, _defaultsBitField0, null)
    }
}
