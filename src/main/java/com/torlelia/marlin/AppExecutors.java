package com.torlelia.marlin;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs StorageHelper's database and cache work off the main thread. The single thread keeps the
 * tasks in the order they were queued.
 */
public class AppExecutors {

    private final Executor mDiskIO;

    public AppExecutors() {
        this.mDiskIO = Executors.newSingleThreadExecutor();
    }

    public Executor diskIO() {
        return mDiskIO;
    }
}
