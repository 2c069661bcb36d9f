package com.pi.reperformance.network.models.requests

/**
 * Base of the request bodies; it adds no fields of its own.
 */
open class BaseRequest
