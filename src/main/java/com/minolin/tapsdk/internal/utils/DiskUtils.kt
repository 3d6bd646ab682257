/*
 * Each call builds a new StatFs on the data directory, so values are current and never cached;
 * exceptions reach the caller.
 */
package com.minolin.tapsdk.internal.utils

import android.os.Environment
import android.os.StatFs

/**
 * Sizes of the data partition, in bytes.
 */
internal object DiskUtils {
    fun getFreeDiskStorage(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    fun getTotalDiskCapacity(): Long = StatFs(Environment.getDataDirectory().path).totalBytes
}
