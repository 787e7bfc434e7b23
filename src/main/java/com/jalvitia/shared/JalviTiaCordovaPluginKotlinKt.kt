package com.jalvitia.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Process-wide scope on background threads. It is never cancelled, so launched work is not tied to
 * any activity.
 */
val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
