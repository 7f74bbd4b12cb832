/*
 * Reports whether shared external storage is mounted for reading and writing.
 */
package com.elsatro;

import android.os.Environment;

final class StorageCheck
{
    static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
