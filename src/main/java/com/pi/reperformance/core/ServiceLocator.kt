/*
 * Keeps one instance per Class key; register replaces any earlier instance, and get throws
 * IllegalArgumentException if none is registered.
 */
package com.pi.reperformance.core

/**
 * Service locator to return registered services.
 */
object ServiceLocator {

    private val registeredServices = HashMap<Class<*>, Any>()

    fun <T : Any> get(clazz: Class<T>): T {
        val instance = registeredServices[clazz] ?: throw IllegalArgumentException(
            "No service registered for type ${clazz.simpleName}")

        // register stores each instance under its own class, so the cast matches.
        @Suppress("UNCHECKED_CAST")
        return instance as T
    }

    fun <T : Any> register(clazz: Class<T>, instance: T) {
        registeredServices[clazz] = instance
    }
}
