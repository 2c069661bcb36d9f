/*
 * Body that sets a public flag, along with the UserManager token current at construction.
 */
package com.pi.reperformance.network.models.requests

import com.pi.reperformance.managers.UserManager

class PostSetVisibilityRequest(
    val public: Boolean,
    val token: String = UserManager.token
)
