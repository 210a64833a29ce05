package net.jalnerio.jalnerio_app

// compares a saved key and id against the current ones
object KeyReissue {
    // true when the saved key differs from the current one, or both ids
    // are known and differ; a missing key on either side counts as unchanged
    fun changed(saved: String?, sub: String?, now: String?, nowId: String?): Boolean {
        if (saved.isNullOrEmpty() || now.isNullOrEmpty()) return false
        // A changed key counts even when either id is missing.
        if (saved != now) return true
        if (!sub.isNullOrEmpty() && !nowId.isNullOrEmpty() && sub != nowId) return true
        return false
    }

    // only for a connected tunnel in mode "on" with a key that
    // matches the saved one, when one is saved
    fun worthChecking(connected: Boolean, mode: String, key: String, sub: String?): Boolean {
        if (!connected || mode != "on" || key.isEmpty()) return false
        // A saved key that differs from the current one means the check is skipped.
        if (!sub.isNullOrEmpty() && sub != key) return false
        return true
    }
}
