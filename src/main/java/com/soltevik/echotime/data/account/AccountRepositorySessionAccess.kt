/*
 * Wraps four caller-supplied functions behind session load, save, clear and device-key methods;
 * each method simply forwards its call, adding no caching or checks.
 */
package com.soltevik.echotime.data.account

/** Delegates session storage operations to the supplied functions. */
internal class AccountRepositorySessionAccess(
    private val load: () -> AccountSession?,
    private val save: (AccountSession) -> Unit,
    private val clear: () -> Unit,
    private val deviceKey: () -> String,
) {
    /**
     * Returns null whenever the supplied loader does.
     */
    fun load(): AccountSession? = load.invoke()

    fun save(session: AccountSession) {
        save.invoke(session)
    }

    fun clear() {
        clear.invoke()
    }

    fun deviceKey(): String = deviceKey.invoke()
}
