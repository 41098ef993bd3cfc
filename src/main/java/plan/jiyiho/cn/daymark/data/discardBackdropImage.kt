package plan.jiyiho.cn.daymark.data

/** Deletes the file backing a picked backdrop image. */
suspend fun discardBackdropImage(image: MediaFiles.IncomingImage): Boolean {
    // Returns false when the file could not be deleted, including when it is already gone.
    return image.file.delete()
}
