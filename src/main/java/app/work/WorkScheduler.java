package app.work;

/**
 * Puts a background work on WorkManager's schedule.
 */
public interface WorkScheduler {

    void schedule();
}
