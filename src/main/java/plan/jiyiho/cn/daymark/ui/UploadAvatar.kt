package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.MediaFiles

    /**
     * Upload an avatar image, apply the returned user to the profile and the in-memory
     * user list, report the outcome to [onDone] (null on success, else an error message)
     * and delete the incoming file.
     */
    internal suspend fun DaymarkViewModel.uploadAvatar(
        incoming: MediaFiles.IncomingImage,
        base: String,
        onDone: (String?) -> Unit,
    ) {
        runCatching {
            accountApi.uploadAvatar(base, incoming.file)
        }.onSuccess { u ->
            applyServerUser(u, base)
            // The in-memory user list gets the same returned user as the profile.
            patchUser(u.id) { u }
            onDone(null)
        }.onFailure {
            expireIfNeeded(it)
            onDone(messageOf(it))
        }
        // The file is deleted after either outcome, so a failed upload cannot be retried from it.
        incoming.file.delete()
    }
