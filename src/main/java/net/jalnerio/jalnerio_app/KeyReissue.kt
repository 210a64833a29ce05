package net.jalnerio.jalnerio_app

// compares a saved key and id against the current ones
object KeyReissue {
    // true when the saved key differs from the current one, or both ids
    // are known and differ; a missing key on either side counts as unchanged
    fun changed(saved: String?, savedId: String?, now: String?, nowId: String?): Boolean {
        if (saved.isNullOrEmpty() || now.isNullOrEmpty()) return false
        // A changed key counts even when either id is missing.
        if (saved != now) return true
        if (!savedId.isNullOrEmpty() && !nowId.isNullOrEmpty() && savedId != nowId) return true
        return false
    }

    // only for a connected tunnel in mode "on" with a key that
    // matches the one the push names, when it names one
    fun worthChecking(connected: Boolean, mode: String, key: String, pushedKey: String?): Boolean {
        if (!connected || mode != "on" || key.isEmpty()) return false
        // A pushed key that differs from the current one means the check is skipped.
        if (!pushedKey.isNullOrEmpty() && pushedKey != key) return false
        return true
    }
}
